#!/usr/bin/env python3
"""Builds ../Modelica.msimlib from this folder.

classes/<Class>.txt  one expression each, written as  f(a = 1, b = [x, "text", 2.5])  (names may be
                     dotted; '#' starts a comment line); stored as <Class>.m in the stand-in's Dag
                     text encoding "type,childCount,dataLength,hasAttributes;" + data + children.
palette_en.txt       "key = value" lines, turned into palette_en.bin by the project's own
                     com.tallezo.visualmodeling.util.VmRadixSearchTree (needs the compiled classes).

Usage (from the worktree root, after mvn compile):
    python3 src/main/resources/maple/toolbox/MapleSim/java/Modelica3.1/Modelica.src/build.py [target/classes]
"""
import os, re, subprocess, sys, tempfile, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN = re.compile(r'\s*(?:(?P<num>-?\d+(?:\.\d*)?(?:[eE]-?\d+)?)|(?P<name>[A-Za-z_][A-Za-z0-9_.]*)'
                   r'|(?P<str>"(?:[^"\\]|\\.)*")|(?P<op>[()\[\],=]))')


def node(kind, children=(), data=None):
    out = '%d,%d,%d,0;' % (kind, len(children), -1 if data is None else len(data))
    return out + (data or '') + ''.join(children)


def number(text):
    if not re.search(r'[.eE]', text):
        return node(1 if text.startswith('-') else 2, data=str(int(text)))
    mant, _, exp = text.lower().partition('e')
    whole, _, frac = mant.partition('.')
    digits = int((whole + frac) or '0')
    return node(4, [number(str(digits)), number(str(int(exp or '0') - len(frac)))])


def parse(text):
    text = '\n'.join(l for l in text.splitlines() if not l.lstrip().startswith('#'))
    tokens, pos = [], 0
    while text[pos:].strip():
        m = TOKEN.match(text, pos)
        if not m:
            raise SyntaxError('bad text at ' + repr(text[pos:pos + 30]))
        tokens.append((m.lastgroup, m.group(m.lastgroup)))
        pos = m.end()
    tokens.append(('end', ''))
    at = [0]

    def take(value=None):
        kind, tok = tokens[at[0]]
        if value is not None and tok != value:
            raise SyntaxError('expected %s, found %s' % (value, tok))
        at[0] += 1
        return kind, tok

    def items(close):
        out = []
        if tokens[at[0]][1] != close:
            out.append(expr())
            while tokens[at[0]][1] == ',':
                take(',')
                out.append(expr())
        take(close)
        return out

    def term():
        kind, tok = take()
        if kind == 'num':
            return number(tok)
        if kind == 'str':
            return node(7, data=re.sub(r'\\(.)', r'\1', tok[1:-1]))
        if tok == '[':
            return node(30, items(']'))
        if kind == 'name':
            if tokens[at[0]][1] == '(':
                take('(')
                return node(18, [node(8, data=tok), node(29, items(')'))])
            return node(8, data=tok)
        raise SyntaxError('unexpected ' + tok)

    def expr():
        left = term()
        if tokens[at[0]][1] == '=':
            take('=')
            return node(20, [left, term()])
        return left

    result = expr()
    take('')
    return result


def main():
    classes = sys.argv[1] if len(sys.argv) > 1 else 'target/classes'
    entries = {}
    for name in sorted(os.listdir(os.path.join(HERE, 'classes'))):
        with open(os.path.join(HERE, 'classes', name), encoding='utf-8') as f:
            entries[name[:-len('.txt')] + '.m'] = parse(f.read()).encode('utf-8')
    with tempfile.TemporaryDirectory() as tmp:
        saved = os.path.join(tmp, 'palette_en.bin')
        subprocess.run(['java', '-cp', classes, 'com.tallezo.visualmodeling.util.VmRadixSearchTree',
                        os.path.join(HERE, 'palette_en.txt'), saved], check=True, stdout=subprocess.DEVNULL)
        with open(saved, 'rb') as f:
            entries['palette_en.bin'] = f.read()
    with zipfile.ZipFile(os.path.join(HERE, '..', 'Modelica.msimlib'), 'w', zipfile.ZIP_STORED) as z:
        for name, content in entries.items():
            z.writestr(zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0)), content)


if __name__ == '__main__':
    main()
