#!/usr/bin/env python3
"""Finds the sources that compile together and writes the others into pom.xml's exclude lists.

Run from the project root after `mvn generate-sources` (it needs target/aar-jars and R.java):
    python3 build/update-excludes.py          # print the files left out, change nothing
    python3 build/update-excludes.py --write  # also write them between the pom's markers
javac runs with no source path, as the pom's does, over every main and stub source less the files
that failed, until what is left compiles; then the same over the tests, against what compiled."""
import glob, os, re, shutil, subprocess, sys, tempfile

MAIN = ('src/main/java/', 'stubs/java/')
TEST = ('src/test/java/', 'stubs/server/')


def sources(tops):
    found = []
    for top in tops:
        for d, _, names in os.walk(top):
            found += [os.path.join(d, n) for n in names if n.endswith('.java')]
    return sorted(found)


def compile_all(tmp, files, cp, roots, out_dir):
    """Leaves out the files of `roots` that fail until the rest compiles; returns those left out."""
    out = set()
    while True:
        shutil.rmtree(out_dir, ignore_errors=True)
        with open(os.path.join(tmp, 'files'), 'w') as fh:
            fh.write('\n'.join(f for f in files if f not in out))
        r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-proc:none', '-Xmaxerrs', '1000000',
                            '-d', out_dir, '-cp', cp, '-sourcepath', os.path.join(tmp, 'none'),
                            '@' + os.path.join(tmp, 'files')], capture_output=True, text=True)
        bad = set(re.findall(r'^(\S+\.java):\d+: error:', r.stdout + r.stderr, re.M))
        if r.returncode == 0 and not bad:
            return out
        if not bad:
            sys.exit(r.stdout + r.stderr)
        outside = [b for b in bad if not b.startswith(roots)]
        if outside:
            sys.exit('errors outside %s: %s' % (' '.join(roots), ' '.join(sorted(outside))))
        out |= bad
        print('left out so far:', len(out), file=sys.stderr)


def relative(paths, roots):
    return sorted(next(p[len(r):] for r in roots if p.startswith(r)) for p in paths)


def write(pom, marker, names):
    a = pom.index('<!-- BEGIN %s -->' % marker) + len('<!-- BEGIN %s -->' % marker)
    b = pom.index('<!-- END %s -->' % marker)
    indent = pom[pom.rindex('\n', 0, b) + 1:b]
    tag = 'testExclude' if marker.startswith('TEST') else 'exclude'
    body = ''.join('\n%s<%s>%s</%s>' % (indent, tag, f, tag) for f in names)
    return pom[:a] + body + '\n' + indent + pom[b:]


with tempfile.TemporaryDirectory() as tmp:
    def classpath(scope):
        cpfile = os.path.join(tmp, 'cp-' + scope)
        subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.includeScope=' + scope,
                        '-Dmdep.outputFile=' + cpfile], check=True, stdout=subprocess.DEVNULL,
                       stderr=subprocess.DEVNULL)
        return ':'.join(glob.glob('target/aar-jars/*/classes.jar') + [open(cpfile).read().strip()])
    cp = classpath('compile')
    main_files = sources(MAIN + ('target/generated-sources/r/',))
    main_out = compile_all(tmp, main_files, cp, MAIN, os.path.join(tmp, 'main'))
    test_out = compile_all(tmp, sources(TEST), os.path.join(tmp, 'main') + ':' + classpath('test'), TEST,
                           os.path.join(tmp, 'test'))
excluded = relative(main_out, MAIN)
test_excluded = relative(test_out, TEST)
print('\n'.join(excluded + ['(tests) ' + t for t in test_excluded]))
print('%d of %d main and stub files left out, %d test files' % (
    len(excluded), sum(f.startswith(MAIN) for f in main_files), len(test_excluded)), file=sys.stderr)
if '--write' in sys.argv:
    pom = open('pom.xml').read()
    pom = write(pom, 'EXCLUDES', excluded)
    pom = write(pom, 'TEST EXCLUDES', test_excluded)
    open('pom.xml', 'w').write(pom)
