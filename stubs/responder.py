# Stand-in for the remote hosts that the app pings: the test hosts 10.211.0.0/16, run by stubs/run
# inside a network namespace whose kernel echo replies are off. An echo request to 10.211.0.N is
# answered from that address after N ms; N of 250 or more is never answered. 10.211.1.N does the
# same but answers only odd sequence numbers, a host that loses every second packet.
import socket
import struct
import threading


def checksum(data):
    if len(data) % 2:
        data += b"\0"
    total = sum(struct.unpack("!%dH" % (len(data) // 2), data))
    total = (total >> 16) + (total & 0xFFFF)
    total += total >> 16
    return ~total & 0xFFFF


def reply(sock, src, dst, ident, seq, payload):
    icmp = struct.pack("!BBHHH", 0, 0, 0, ident, seq) + payload
    icmp = icmp[:2] + struct.pack("!H", checksum(icmp)) + icmp[4:]
    # The kernel fills in the IP header's id and checksum when they are 0.
    header = struct.pack("!BBHHHBBH4s4s", 0x45, 0, 20 + len(icmp), 0, 0, 64, socket.IPPROTO_ICMP, 0, src, dst)
    sock.sendto(header + icmp, (socket.inet_ntoa(dst), 0))


def main():
    listen = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_ICMP)
    send = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_RAW)
    while True:
        packet = listen.recv(65535)
        start = (packet[0] & 0x0F) * 4
        src, dst = packet[12:16], packet[16:20]
        kind, _, _, ident, seq = struct.unpack("!BBHHH", packet[start:start + 8])
        if kind != 8 or dst[:2] != bytes([10, 211]) or dst[3] >= 250 or dst[2] > 1:
            continue
        if dst[2] == 1 and seq % 2 == 0:
            continue
        threading.Timer(dst[3] / 1000, reply, (send, dst, src, ident, seq, packet[start + 8:])).start()


main()
