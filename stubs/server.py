"""Stand-in for the server that stubs/TableauServer.c signs in and publishes to. Listens on loopback,
prints its port, keeps one account and stores extracts as ROOT/SITE/PATH/NAME.tde. Usage:
python3 stubs/server.py PORT ROOT USER:PASSWORD [PROXY_USER:PROXY_PASSWORD]"""
import os, socketserver, sys

port, root, account, *proxy = sys.argv[1:]


class Connection(socketserver.StreamRequestHandler):
    def handle(self):
        site = None
        for line in self.rfile:
            command, *fields = line.decode().rstrip("\n").split("\t")
            answer = "OK"
            if command == "SIGNIN":
                user, password, site_name, proxy_user, proxy_password = fields
                if proxy and f"{proxy_user}:{proxy_password}" != proxy[0]:
                    answer = "proxy authentication required"
                elif f"{user}:{password}" != account:
                    answer = "wrong user name or password"
                else:
                    site = site_name or "default"
            elif command == "PUBLISH":
                path, name, overwrite, size = fields
                data = self.rfile.read(int(size))
                target = os.path.join(root, site, path, name + ".tde")
                if overwrite == "0" and os.path.exists(target):
                    answer = f"extract {name} already exists in {path}"
                else:
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        f.write(data)
            else:
                site = None
            self.wfile.write(answer.encode() + b"\n")


server = socketserver.ThreadingTCPServer(("127.0.0.1", int(port)), Connection)
print(server.server_address[1], flush=True)
server.serve_forever()
