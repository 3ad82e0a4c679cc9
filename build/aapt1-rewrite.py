#!/usr/bin/env python3
"""Rewrites, in place, a copy of an AAR's res/ folder (written for aapt2) into what Debian's aapt 1 links."""
import os
import re
import sys

root = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]

macros = {}
for path in files:
    if os.path.basename(os.path.dirname(path)).startswith('values'):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value.strip()

for path in files:
    text = open(path, encoding='utf-8').read()
    new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    if os.path.basename(os.path.dirname(path)).startswith('values'):
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)

        def strip_formats(m):
            return re.sub(r'<attr (format="[^"]*" )?name="(android:[^"]+)"( format="[^"]*")?', r'<attr name="\2"', m.group(0))
        new = re.sub(r'<declare-styleable.*?</declare-styleable>', strip_formats, new, flags=re.S)
    elif os.path.basename(os.path.dirname(path)).startswith('layout'):
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        open(path, 'w', encoding='utf-8').write(new)
