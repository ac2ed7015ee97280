#!/usr/bin/env python3
"""Stand-in for the GIX KNX server, which commands a building's KNX devices and can't be had here.

Usage: gix_server.py PORT [DATA_FILE]   (PORT 0 takes a free one; DATA_FILE defaults to gix_data.json)

Listens with TLS (gix_server.pem, self-signed for localhost) on localhost and serves the users,
objects and devices of a JSON data file. Every request is one text line; every reply is one line
starting with '+' (success) or '-' (failure). Prints "LISTENING <port>", then each request it gets.
"""
import json
import os
import socket
import ssl
import sys
import threading

HERE = os.path.dirname(os.path.abspath(__file__))


class Building:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()

    def find_object(self, knxaddr):
        return next((o for o in self.data["obj"] if o["knxaddr"] == knxaddr), None)

    def changed(self):
        self.data["object_version_low"] += 1

    def answer(self, line, logged_in):
        """Returns the reply and whether the client is logged in after this request."""
        words = line.split(" ", 3)
        if words[0] == "LOGIN" and len(words) == 4:
            if any(str(u["uid"]) == words[2] and u["pwd"] == words[3] for u in self.data["users"]):
                return "+GIX KNX stand-in server, welcome", True
            return "-unknown user or wrong password", False
        if not logged_in:
            return "-not logged in", False
        with self.lock:
            return self.command(line, words), True

    def command(self, line, words):
        if line == "OBJECT_LIST":
            return "+" + json.dumps({"object_version_low": self.data["object_version_low"],
                                     "object_version_high": self.data["object_version_high"],
                                     "obj": self.data["obj"]})
        if line == "DEVICE_VERSION":
            dev = [{"knx_id": d["knx_id"], "knx_addr": d["knx_addr"], "device_name": d["device_name"],
                    "device_xml": d["device_xml"], "param_version": d["param_version"],
                    "params": len(d["param"]), "xml_version": d["xml_version"]}
                   for d in self.data["dev"]]
            return "+" + json.dumps({"dev": dev})
        if words[0] == "DEVICE_PARAMS" and len(words) == 2:
            d = next((d for d in self.data["dev"] if str(d["knx_id"]) == words[1]), None)
            return "+" + json.dumps({"param": d["param"]}) if d else "-unknown device"
        fields = line.split("|", 3)
        if fields[0] == "OBJECT_DATA_REQUEST" and len(fields) == 3:
            obj = self.find_object(fields[1])
            if obj is None:
                return "-unknown object"
            try:
                values = [int(v) for v in fields[2].split(",") if v != ""]
            except ValueError:
                return "-bad values"
            # The bus would report the switched values back; the stand-in takes them at once.
            obj["data"] = values
            obj["requested_data"] = list(values)
            self.changed()
            return "+"
        if fields[0] == "OBJECT_UPDATE" and len(fields) == 4:
            obj = self.find_object(fields[1])
            if obj is None:
                return "-unknown object"
            try:
                obj["obj_type"] = int(fields[2])
            except ValueError:
                return "-bad type"
            obj["name"] = fields[3]
            self.changed()
            return "+"
        return "-unknown request"


def serve(building, conn, context):
    try:
        with context.wrap_socket(conn, server_side=True) as tls:
            reader = tls.makefile("r", encoding="utf-8", newline="\n")
            logged_in = False
            for line in reader:
                line = line.rstrip("\r\n")
                print(line, flush=True)
                reply, logged_in = building.answer(line, logged_in)
                tls.sendall((reply + "\n").encode("utf-8"))
    except (OSError, ssl.SSLError):
        pass


def main():
    port = int(sys.argv[1])
    data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "gix_data.json")
    with open(data_file, encoding="utf-8") as f:
        building = Building(json.load(f))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "gix_server.pem"))
    server = socket.create_server(("localhost", port))
    print("LISTENING", server.getsockname()[1], flush=True)
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(building, conn, context), daemon=True).start()


if __name__ == "__main__":
    main()
