#!/usr/bin/env python3
"""Moves the resource types of an aapt package down by one type id.

aapt always gives type id 1 to attr, while R.java holds drawable at 0x7f01xxxx and string at
0x7f02xxxx. The app declares no attrs, so this turns the empty attr type into the last one and
every other type n into n-1, in resources.arsc and in the references of the compiled XML files.
Usage: pin-ids.py PACKAGE.ap_
"""
import struct
import sys
import zipfile


def shift(t, count):
    return count if t == 1 else t - 1


def fix_refs(data, count):
    # A reference Res_value is size 8, res0 0, type 0x01, then the id; 0x02 is an attribute id.
    out = bytearray(data)
    for i in range(len(out) - 8):
        if out[i:i + 3] == b"\x08\x00\x00" and out[i + 3] in (1, 2) and out[i + 7] == 0x7f:
            t = out[i + 6]
            if 1 <= t <= count:
                out[i + 6] = shift(t, count)
    return bytes(out)


def fix_arsc(data):
    out = bytearray(data)
    header_size = struct.unpack_from("<H", out, 2)[0]
    pos = header_size
    pos += struct.unpack_from("<I", out, pos + 4)[0]          # the global string pool
    package = pos
    type_strings = package + struct.unpack_from("<I", out, package + 268)[0]
    count = struct.unpack_from("<I", out, type_strings + 8)[0]
    names = type_strings + struct.unpack_from("<H", out, type_strings + 2)[0]
    offsets = list(struct.unpack_from("<%dI" % count, out, names))
    struct.pack_into("<%dI" % count, out, names, *(offsets[1:] + offsets[:1]))
    pos = package + struct.unpack_from("<H", out, package + 2)[0]
    end = package + struct.unpack_from("<I", out, package + 4)[0]
    while pos < end:
        kind, _, size = struct.unpack_from("<HHI", out, pos)
        if kind in (0x0201, 0x0202):                           # type and type spec chunks
            out[pos + 8] = shift(out[pos + 8], count)
        pos += size
    return fix_refs(bytes(out), count), count


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    arsc, count = fix_arsc(dict((i.filename, d) for i, d in items)["resources.arsc"])
    with zipfile.ZipFile(path, "w") as z:
        for info, data in items:
            if info.filename == "resources.arsc":
                data = arsc
            elif info.filename.endswith(".xml"):
                data = fix_refs(data, count)
            z.writestr(info, data)


if __name__ == "__main__":
    main(sys.argv[1])
