/*
 * Interprets MEL byte code by walking it straight from a PositionalDataInputStream. execute sets
 * up an optional argument scope and the run depth; eval then reads one node and recurses into its
 * operands. A skip flag reads past nodes without running them, so the stream always stays in step.
 * Values pass through CacheEntry.unwrap before the operators, which rely on compare, isTrue,
 * toNumber and toText, while NATIVE nodes reach public methods by reflection through the natives
 * cache and convert. The returning flag, returnValue and depth are shared by nested runs, and the
 * abstract methods leave variables, scopes and finishScript to the runners.
 */
package app.script;

import android.util.Log;

import app.imagecodec.ImageSize;
import app.imagecodec.PositionalDataInputStream;
import app.imagecodec.SeekableByteArrayStream;
import app.util3.StringUtils2;

import cipher.ActionResolver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs compiled MEL code. The built-in functions of MEL are the public methods of this class;
 * the MEL runners implement them against the platform.
 * <p>
 * Code is one node, read depth first; a node is an op code byte and its operands:
 * NULL, TRUE, FALSE; LONG (long); DOUBLE (double); STRING (UTF); BYTES and FUNCTION (int length,
 * bytes; a function is the code of its body, its arguments are slots 0..n-1); TABLE (short n,
 * n key and value nodes); SLOT (short), LOCAL (short), GLOBAL (UTF): a variable;
 * GET (node, path): a copy of the value at a path; ASSIGN (variable node, value node, path);
 * the binary operators ADD to OR (two nodes), NOT and NEG (one node); SEQ (short n, n nodes);
 * IF (condition, then, else); WHILE (condition, body); RETURN (node);
 * CALL (function node, byte n, n argument nodes); NATIVE (UTF name, byte n, n argument nodes):
 * the public method of this class with that name and number of parameters.
 * A path is a byte n and n key nodes. Numbers are Long or Double, tables Hashtable with String keys.
 */
public abstract class ScriptInterpreter {

    /**
     * Op codes 9, 15 to 19, 35 to 39 and anything outside 0 to 45 have no case in eval and end in
     * its unknown op error.
     */
    public static final byte NULL = 0, TRUE = 1, FALSE = 2, LONG = 3, DOUBLE = 4, STRING = 5, BYTES = 6,
            FUNCTION = 7, TABLE = 8, SLOT = 10, LOCAL = 11, GLOBAL = 12, GET = 13, ASSIGN = 14, ADD = 20,
            SUB = 21, MUL = 22, DIV = 23, MOD = 24, EQ = 25, NE = 26, LT = 27, LE = 28, GT = 29, GE = 30,
            AND = 31, OR = 32, NOT = 33, NEG = 34, SEQ = 40, IF = 41, WHILE = 42, RETURN = 43, CALL = 44,
            NATIVE = 45;

    /** Built-ins by name and number of parameters. */
    private static final Hashtable natives = new Hashtable();

    /** Logs every built-in call. */
    public final boolean trace;

    /** An unknown built-in fails; otherwise it gives null. */
    public final boolean strict;

    /** Scripts running now; the outermost one finishes the script when it ends. */
    public int depth;

    /**
     * Set by a RETURN node; while it is set, SEQ and WHILE only read past their remaining nodes,
     * and execute hands back returnValue instead of the last node value.
     */
    public boolean returning;

    /**
     * Read by execute only while returning is set; otherwise the value of the code's top node is
     * the result.
     */
    public Object returnValue;

    public ScriptInterpreter(boolean trace, boolean strict) {
        this.trace = trace;
        this.strict = strict;
    }

    /**
     * Runs code; with arguments as a function in a new scope. Returns its value or what it
     * returned.
     */
    public Object execute(byte[] code, Object[] args) throws Exception {
        // Null or empty code neither pushes a scope nor counts toward depth, so it never triggers
        // finishScript.
        if (code == null || code.length == 0) {
            return null;
        }
        final PositionalDataInputStream in = new PositionalDataInputStream(new SeekableByteArrayStream(code));
        // Only calls with an argument array get a fresh scope; with null, no scope is pushed and
        // the code runs in whichever scope the runner has current.
        if (args != null) {
            pushScope();
        }
        // depth rises before the try so that the decrement in the finally always balances it, even
        // when storing an argument or evaluating a node throws.
        depth++;
        try {
            // Arguments are stored in slots 0 to n-1 after CacheEntry.unwrap, so the function
            // receives values rather than the caller's entries.
            for (short i = 0; args != null && i < args.length; i++) {
                setVariable(i, CacheEntry.unwrap(args[i]));
            }
            final Object value = CacheEntry.unwrap(eval(in, false));
            // For SEQ(RETURN 1, LONG 2) the skipped literal still yields 2 as the last value; the
            // returning check is what makes the result 1.
            return returning ? returnValue : value;
        } finally {
            // Clearing the return state here keeps a RETURN inside a called function from also
            // ending the caller's SEQ or WHILE.
            returning = false;
            returnValue = null;
            if (args != null) {
                popScope();
            }
            // finishScript runs once per outermost run, also after an exception; nested execute
            // calls made by CALL only bring depth back to the outer level.
            if (--depth == 0) {
                finishScript();
            }
        }
    }

    /**
     * runScript, runBytes, parse and runSyncDownload all run code with no arguments, so none of
     * them pushes a scope; they differ only in name.
     */
    public void runScript(byte[] code) throws Exception {
        execute(code, null);
    }

    public void runBytes(byte[] code) throws Exception {
        execute(code, null);
    }

    /** Runs a synevel's definitions. */
    public void parse(byte[] code) throws Exception {
        execute(code, null);
    }

    public void runSyncDownload(byte[] code) throws Exception {
        execute(code, null);
    }

    /**
     * Passes args through unchanged, so null here means the current scope, unlike in callFunction.
     */
    public Object run(byte[] code, Object[] args) throws Exception {
        return execute(code, args);
    }

    public Object callFunction(byte[] function, Object[] args) throws Exception {
        // A null argument array becomes an empty one, so a called function always gets its own
        // scope, even with no parameters.
        return execute(function, args == null ? new Object[0] : args);
    }

    /** The function that code gives, such as a function held in a variable. */
    public byte[] resolveFunction(byte[] code) throws Exception {
        // BYTES and FUNCTION nodes both evaluate to byte[], so any byte value passes this check as
        // a function.
        final Object function = execute(code, null);
        if (!(function instanceof byte[])) {
            throw new IllegalStateException("Not a function: " + function);
        }
        return (byte[]) function;
    }

    public boolean evaluateCondition(byte[] code) throws Exception {
        // Truth follows isTrue: false, null and zero numbers fail, and any other value passes.
        return isTrue(execute(code, null));
    }

    public String evaluateText(byte[] code) throws Exception {
        final Object value = execute(code, null);
        // Unlike toText, a null result stays null here instead of becoming empty text.
        return value == null ? null : toText(value);
    }

    public void close() {
        // close and shutdown both just hand over to the runner's release.
        release();
    }

    public void shutdown() {
        release();
    }

    /** Evaluates one node; skipping only reads past it. */
    public Object eval(PositionalDataInputStream in, boolean skip) throws Exception {
        // The op byte is read first; every case then consumes exactly its own operands, even when
        // skipping, so the next read starts at the following node.
        final byte op = in.readByte();
        switch (op) {
        case NULL:
            return null;
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        case LONG:
            return Long.valueOf(in.readLong());
        case DOUBLE:
            return Double.valueOf(in.readDouble());
        case STRING:
            return in.readUTF();
        case BYTES:
        // Length-prefixed data is read in full even when skipped, because reading it is the only
        // way past it; it is returned in that case too.
        case FUNCTION: {
            final byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        }
        case TABLE: {
            final Hashtable table = new Hashtable();
            // Keys and values are both read even when skipped; a null value is left out, so a
            // literal with a null entry simply lacks that key, and keys are stored as their toText
            // form.
            for (int n = in.readShort(); n > 0; n--) {
                final Object key = value(in, skip);
                final Object item = value(in, skip);
                if (!skip && item != null) {
                    table.put(toText(key), item);
                }
            }
            return skip ? null : table;
        }
        case SLOT: {
            // The index is consumed before the skip check, so a skipped variable node still moves
            // the stream forward.
            final short index = in.readShort();
            return skip ? null : getVariable(index);
        }
        case LOCAL: {
            final short index = in.readShort();
            return skip ? null : getLocalVariable(index);
        }
        case GLOBAL: {
            final String name = in.readUTF();
            return skip ? null : getGlobalVariable(name);
        }
        case GET: {
            // The target comes from eval rather than value, so a variable's CacheEntry survives
            // and reads the path itself through readNode; any other value goes to lookupPath.
            final Object target = eval(in, skip);
            if (target instanceof CacheEntry) {
                return ((CacheEntry) target).readNode(this, in, skip, false).getValue();
            }
            return lookupPath(in, target, skip);
        }
        case ASSIGN: {
            // The target must still be a CacheEntry, as SLOT, LOCAL and GLOBAL give; the value is
            // unwrapped so that the entry stores a plain value.
            final Object target = eval(in, skip);
            final Object value = value(in, skip);
            if (skip) {
                // A skipped assignment must still consume its path keys.
                readPath(in, true);
                return null;
            }
            if (!(target instanceof CacheEntry)) {
                throw new IllegalStateException("Not a variable: " + target);
            }
            final CacheEntry entry = (CacheEntry) target;
            // The path bytes are not read in this case; the stream goes on to resolveReference
            // together with the new entry, and the node's result is the assigned value.
            entry.resolveReference(this, in, new CacheEntry(value), entry, true, false, true);
            return value;
        }
        case AND:
        case OR: {
            final boolean left = isTrue(value(in, skip));
            // decided is true when the left side already fixes the result (false for AND, true for
            // OR), and the right side is then read with skip set. Example: OR with a left value of
            // 1 gives true without running the right node.
            final boolean decided = op == AND ? !left : left;
            final boolean right = isTrue(value(in, skip || decided));
            return skip ? null : Boolean.valueOf(decided ? left : right);
        }
        case NOT:
            return skip ? value(in, true) : Boolean.valueOf(!isTrue(value(in, false)));
        case NEG: {
            final Object value = value(in, skip);
            if (skip) {
                return null;
            }
            // A Long stays Long; anything else becomes Double through toNumber, so NEG of the text
            // "3" gives -3.0.
            return value instanceof Long ? (Object) Long.valueOf(-((Long) value).longValue())
                    : (Object) Double.valueOf(-toNumber(value).doubleValue());
        }
        case SEQ: {
            Object last = null;
            for (int n = in.readShort(); n > 0; n--) {
                // Once a RETURN has run, the remaining nodes are only read, so the stream ends
                // after the sequence and the return value is not overwritten.
                last = eval(in, skip || returning);
            }
            return last;
        }
        case IF: {
            final boolean condition = isTrue(value(in, skip));
            // Both branches are always read and the one not taken is skipped; with a false
            // condition, then is skipped and the result is the else node's value.
            final Object then = eval(in, skip || !condition);
            final Object otherwise = eval(in, skip || condition);
            return condition ? then : otherwise;
        }
        case WHILE: {
            // The position of the condition is saved so that each pass can seek back to it after
            // the body.
            final int start = in.getPosition();
            while (true) {
                // When the condition fails, the body is read once more with skip set, leaving the
                // stream just past the loop; a RETURN in the body also stops the loop after the
                // body has been read.
                final boolean go = isTrue(value(in, skip)) && !skip;
                eval(in, !go);
                if (!go || returning) {
                    return null;
                }
                in.seek(start);
            }
        }
        case RETURN: {
            // Only an unskipped run sets the return state; the value is also the node's own
            // result.
            final Object value = value(in, skip);
            if (!skip) {
                returnValue = value;
                returning = true;
            }
            return value;
        }
        case CALL: {
            final Object function = value(in, skip);
            final Object[] args = arguments(in, skip);
            if (skip) {
                return null;
            }
            // The callee must be byte code, such as a FUNCTION literal or a variable holding one;
            // it runs through callFunction in its own scope.
            if (!(function instanceof byte[])) {
                throw new IllegalStateException("Not a function: " + function);
            }
            return callFunction((byte[]) function, args);
        }
        case NATIVE: {
            final String name = in.readUTF();
            final Object[] args = arguments(in, skip);
            // The arguments are read even when skipped, but the built-in runs only when not
            // skipped.
            return skip ? null : callNative(name, args);
        }
        default:
            // Codes 20 to 30 are the two-operand operators; both sides are evaluated before
            // operate, so these never short-circuit.
            if (op >= ADD && op <= GE) {
                final Object left = value(in, skip);
                final Object right = value(in, skip);
                return skip ? null : operate(op, left, right);
            }
            // The position reported is that of the op byte itself, one before the current
            // position.
            throw new IOException("Unknown MEL op code " + op + " at " + (in.getPosition() - 1));
        }
    }

    public final Object value(PositionalDataInputStream in, boolean skip) throws Exception {
        // Unwrapping here gives the operators plain values, while eval itself keeps CacheEntry
        // objects for GET and ASSIGN.
        return CacheEntry.unwrap(eval(in, skip));
    }

    public final Object[] arguments(PositionalDataInputStream in, boolean skip) throws Exception {
        // The argument count is a single byte.
        final Object[] args = new Object[in.readByte()];
        for (int i = 0; i < args.length; i++) {
            args[i] = value(in, skip);
        }
        return args;
    }

    public static Object operate(byte op, Object left, Object right) {
        switch (op) {
        case EQ:
            // Equality goes through compare, so 1 equals 1.0, and the text "1" equals the number 1
            // because both compare as the text "1".
            return Boolean.valueOf(compare(left, right) == 0);
        case NE:
            return Boolean.valueOf(compare(left, right) != 0);
        case LT:
            return Boolean.valueOf(compare(left, right) < 0);
        case LE:
            return Boolean.valueOf(compare(left, right) <= 0);
        case GT:
            return Boolean.valueOf(compare(left, right) > 0);
        case GE:
            return Boolean.valueOf(compare(left, right) >= 0);
        case ADD:
            // With either side text, ADD joins the two texts: "a" plus 1 gives "a1", and null
            // joins as nothing.
            if (left instanceof String || right instanceof String) {
                return toText(left) + toText(right);
            }
            break;
        default:
            break;
        }
        // Two Longs use long arithmetic, so 7 / 2 is 3 and division by zero throws
        // ArithmeticException; the default branch is MOD.
        if (left instanceof Long && right instanceof Long) {
            final long a = ((Long) left).longValue();
            final long b = ((Long) right).longValue();
            switch (op) {
            case ADD:
                return Long.valueOf(a + b);
            case SUB:
                return Long.valueOf(a - b);
            case MUL:
                return Long.valueOf(a * b);
            case DIV:
                return Long.valueOf(a / b);
            default:
                return Long.valueOf(a % b);
            }
        }
        // Any other mix goes through toNumber as double: 7 / 2.0 is 3.5, and text that is not a
        // number throws NumberFormatException.
        final double a = toNumber(left).doubleValue();
        final double b = toNumber(right).doubleValue();
        switch (op) {
        case ADD:
            return Double.valueOf(a + b);
        case SUB:
            return Double.valueOf(a - b);
        case MUL:
            return Double.valueOf(a * b);
        case DIV:
            return Double.valueOf(a / b);
        default:
            return Double.valueOf(a % b);
        }
    }

    /** Numbers by value, other values by their text; null is below everything else. */
    public static int compare(Object left, Object right) {
        // null equals only null and sorts below any other value.
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        // Booleans, and tables on the left, compare only for equality: unequal values give 1 in
        // both directions, so GT holds both ways and LT never does. A table on the right only is
        // compared by its text.
        if (left instanceof Boolean || right instanceof Boolean || left instanceof Hashtable) {
            return left.equals(right) ? 0 : 1;
        }
        // Everything else compares as text, so "10" sorts below "9" unless both are numbers.
        return toText(left).compareTo(toText(right));
    }

    public static boolean isTrue(Object value) {
        value = CacheEntry.unwrap(value);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Any other non-null value, whether text, bytes or a table, counts as true; 0 and 0.0
        // count as false.
        return value != null;
    }

    public static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return Long.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        }
        if (value == null) {
            return Long.valueOf(0);
        }
        final String text = toText(value).trim();
        // After trimming, text containing '.', 'e' or 'E' parses as Double, otherwise as Long:
        // "12" gives 12, "1.5" gives 1.5 and "2e3" gives 2000.0.
        return text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0
                ? (Number) Long.valueOf(text) : (Number) Double.valueOf(text);
    }

    public static String toText(Object value) {
        value = CacheEntry.unwrap(value);
        // Null becomes empty text, so joins and table keys never receive null.
        if (value == null) {
            return "";
        }
        if (value instanceof byte[]) {
            return StringUtils2.trimmedUtf8String((byte[]) value);
        }
        return value.toString();
    }

    /** Calls the built-in of that name and number of parameters. */
    public Object callNative(String name, Object[] args) throws Exception {
        // The lookup uses the name and the argument count only, so built-ins are told apart by
        // arity, never by parameter types.
        final Method method = findNative(name, args.length);
        // Trace logs every attempted call, including unknown ones, because the log comes before
        // the null check.
        if (trace) {
            Log.d("MEL", name + "/" + args.length);
        }
        if (method == null) {
            if (strict) {
                throw new NoSuchMethodException(name + "/" + args.length);
            }
            return null;
        }
        final Class[] types = method.getParameterTypes();
        final Object[] actual = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each argument is fitted to its parameter type by convert; the arity match guarantees
            // that types has one entry per argument.
            actual[i] = convert(args[i], types[i]);
        }
        try {
            // Static built-ins are invoked with no receiver, instance ones on this; invoke
            // dispatches to the runner's override, which is how the abstract built-ins run.
            final Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : this, actual);
            // Smaller integer results become Long and Float becomes Double, keeping script numbers
            // to Long and Double; CacheEntry results are unwrapped.
            if (result instanceof Byte || result instanceof Short || result instanceof Integer) {
                return Long.valueOf(((Number) result).longValue());
            }
            return result instanceof Float ? (Object) Double.valueOf(((Float) result).doubleValue())
                    : CacheEntry.unwrap(result);
        } catch (InvocationTargetException e) {
            // The built-in's own exception is rethrown in place of the reflection wrapper, so
            // scripts and callers see it directly.
            final Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    public static synchronized Method findNative(String name, int count) {
        // The table is filled on first use and then shared by every instance; the method is
        // synchronized on the class, so two first calls cannot fill it at once.
        if (natives.isEmpty()) {
            // getDeclaredMethods covers this class only, abstract methods included. Every public
            // method here is therefore callable from MEL, including the interpreter's own methods
            // such as execute and eval, while methods that only a runner adds are not.
            final Method[] methods = ScriptInterpreter.class.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (Modifier.isPublic(methods[i].getModifiers())) {
                    // The key is name and arity, such as setVariable/2; if two public methods
                    // shared both, the one later in the unspecified reflection order would win.
                    natives.put(methods[i].getName() + "/" + methods[i].getParameterTypes().length, methods[i]);
                }
            }
        }
        return (Method) natives.get(name + "/" + count);
    }

    public static Object convert(Object value, Class type) {
        value = CacheEntry.unwrap(value);
        // Object parameters take the value as it is, unconverted.
        if (type == Object.class) {
            return value;
        }
        // For object types null stays null; for primitives it first becomes false or 0.
        if (value == null) {
            if (!type.isPrimitive()) {
                return null;
            }
            value = type == boolean.class ? (Object) Boolean.FALSE : (Object) Long.valueOf(0);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(isTrue(value));
        }
        if (type == String.class) {
            return toText(value);
        }
        if (type == byte[].class && value instanceof String) {
            return StringUtils2.utf8Bytes((String) value);
        }
        // A table becomes a String array by its keys "0" to size-1, the layout that splitToTable
        // produces; a missing key gives empty text.
        if (type == String[].class && value instanceof Hashtable) {
            final Hashtable table = (Hashtable) value;
            final String[] items = new String[table.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toText(table.get(Integer.toString(i)));
            }
            return items;
        }
        // Numbers narrow by Java's rules, so a Long 300 passed to a byte parameter arrives as 44,
        // and 3.9 passed to an int arrives as 3.
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            final Number number = toNumber(value);
            if (type == long.class || type == Long.class) {
                return Long.valueOf(number.longValue());
            }
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(number.intValue());
            }
            if (type == short.class || type == Short.class) {
                return Short.valueOf(number.shortValue());
            }
            if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(number.byteValue());
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(number.floatValue());
            }
            return Double.valueOf(number.doubleValue());
        }
        // Any other pairing must already match the type, or cast throws ClassCastException;
        // Hashtable parameters take this path.
        return type.cast(value);
    }

    /** Reads a path: a byte n and n keys. Null when skipped. */
    public String[] readPath(PositionalDataInputStream in, boolean skip) throws Exception {
        // Each key is one node, read even when skipped and turned into text.
        final String[] names = new String[in.readByte()];
        for (int i = 0; i < names.length; i++) {
            names[i] = toText(value(in, skip));
        }
        return skip ? null : names;
    }

    /** The value at the path read from the stream. */
    public Object lookupPath(PositionalDataInputStream in, Object value, boolean skip) throws Exception {
        final String[] names = readPath(in, skip);
        // The path is read before the value is looked at, so the stream moves on even when the
        // target is missing.
        return skip ? null : lookupByKeys(CacheEntry.unwrap(value), names, 0);
    }

    /** As lookupPath, adding the names of the path to names. */
    public Object collectPath(PositionalDataInputStream in, Object value, boolean skip, Vector names) throws Exception {
        final String[] path = readPath(in, skip);
        // When skipped, path is null and names is left untouched.
        for (int i = 0; path != null && i < path.length; i++) {
            names.addElement(path[i]);
        }
        return skip ? null : lookupByKeys(CacheEntry.unwrap(value), path, 0);
    }

    /** Puts value at the path read from the stream into base; returns the new base. */
    public Object mergePath(PositionalDataInputStream in, Object value, Object base, boolean create, boolean last)
            throws Exception {
        // The path is read unskipped and handed to putPath from its first key; the caller takes
        // the returned base in place of its old one.
        return putPath(base, value, create, readPath(in, false), 0);
    }

    public Object lookupByKeys(Object value, String[] names, int from) {
        // Example: with {a: {b: 5}}, the keys a, b give 5, while a, b, c give null because 5 is no
        // table; a missing key ends the walk with null.
        for (int i = from; i < names.length && value != null; i++) {
            value = value instanceof Hashtable ? CacheEntry.unwrap(((Hashtable) value).get(names[i])) : null;
        }
        return value;
    }

    /**
     * Puts value at names[from..] into root, making the tables on the way when create is set.
     * Returns the new root: value itself for an empty path. A null value removes the entry.
     */
    public Object putPath(Object root, Object value, boolean create, String[] names, int from) {
        // Each level recurses one key deeper and rebuilds its table on the way back.
        if (from >= names.length) {
            return value;
        }
        root = CacheEntry.unwrap(root);
        // A missing or non-table value on the path is replaced by a new table only when create is
        // set.
        if (!(root instanceof Hashtable)) {
            if (!create) {
                throw new IllegalStateException("No table at " + names[from]);
            }
            root = new Hashtable();
        }
        final Hashtable table = (Hashtable) root;
        final Object item = putPath(table.get(names[from]), value, create, names, from + 1);
        // Example: putPath(null, 5, true, [a, b], 0) gives {a: {b: 5}}; putting null at the same
        // path afterwards removes b but keeps a as an empty table, since an empty table is not
        // null.
        if (item == null) {
            table.remove(names[from]);
        } else {
            table.put(names[from], item);
        }
        return table;
    }

    /** The segment of text at index, between separators; null past the last. */
    public static String nthSegment(String text, String separator, long index) {
        int start = 0;
        for (long i = 0; text != null; i++) {
            // An empty separator never matches, so the whole text is segment 0 and there is no
            // other segment.
            final int end = separator.length() == 0 ? -1 : text.indexOf(separator, start);
            // Example: for a,b,c with a comma, index 1 gives b and index 3 gives null; a null text
            // always gives null.
            if (i == index) {
                return end < 0 ? text.substring(start) : text.substring(start, end);
            }
            if (end < 0) {
                break;
            }
            start = end + separator.length();
        }
        return null;
    }

    /** The segments of text between separators, keyed by their index "0", "1", ... */
    public static Hashtable splitToTable(String text, String separator) {
        final Hashtable table = new Hashtable();
        String segment;
        // Segments are stored under their index as text: splitting a,b,c on a comma gives the keys
        // 0, 1 and 2, and a null text gives an empty table.
        for (int i = 0; (segment = nthSegment(text, separator, i)) != null; i++) {
            table.put(Integer.toString(i), segment);
        }
        return table;
    }

    /**
     * Every key that key gives when each name of parts in it is replaced by each value of the
     * table that parts holds for it; keyed by themselves.
     */
    public Hashtable nestTable(Hashtable parts, String key) {
        Hashtable keys = new Hashtable();
        // Starts from the single key; each name of parts multiplies the set by its number of
        // values.
        keys.put(key, key);
        for (Enumeration names = parts.keys(); names.hasMoreElements();) {
            final String name = (String) names.nextElement();
            final Hashtable values = (Hashtable) parts.get(name);
            final Hashtable expanded = new Hashtable();
            for (Enumeration partial = keys.keys(); partial.hasMoreElements();) {
                final String text = (String) partial.nextElement();
                for (Enumeration items = values.elements(); items.hasMoreElements();) {
                    // Every occurrence of the name is replaced and the result trimmed; duplicates
                    // collapse because each key is its own value. Example: parts {X: {0: 1, 1: 2}}
                    // with the key "A X" gives "A 1" and "A 2".
                    final String full = text.replace(name, (String) items.nextElement()).trim();
                    expanded.put(full, full);
                }
            }
            // Names are applied in the table's enumeration order, so a value that contains another
            // name of parts may or may not be replaced again.
            keys = expanded;
        }
        return keys;
    }

    /** The type of the document being priced. */
    public abstract String readTrailer();

    public abstract void release();

    // Built-ins that one of the runners leaves to this class.

    public void andBytes(byte l, byte r) { }
    /**
     * These defaults do nothing or give null or 0; as public methods of this class they are still
     * found by findNative, so a runner that leaves them alone turns the call into a no-op rather
     * than an unknown built-in.
     */
    public void bitwiseOrPair(byte first, byte second) { }
    public void bitwiseOrQuad(byte first, byte second) { }
    public void clearPending() { }
    public void compareBytes(byte first, byte second) { }
    public ActionResolver getCipher() { return null; }
    public String getCipherText(short id) { return null; }
    public int getScopeId() { return 0; }
    public int getSynevelId() { return 0; }
    public void markAnswer(short answerId, String clientKey, byte markStyle) { }
    public void opRecordEnd() { }
    public void opStop() { }
    public void orBytes(byte lhs, byte rhs) { }
    public void popAll() { }
    public void pushBoolFlag(boolean value) { }
    public void pushBoolFlag(byte first, byte flag) { }
    public void pushFlagAlt(short id, String key) { }
    public void pushFrame(String name) { }
    public void pushMarker(String source) { }
    public void pushSymbol(String name) { }
    public void pushText(String text) { }
    public void pushTimestamp(long moment) { }
    /**
     * readBlock and readRegister take a byte index, so through convert a script index of 200
     * arrives as -56.
     */
    public Object readBlock(byte index) { return null; }
    public String readFieldText(short id) { return null; }
    public Object readRegister(byte index) { return null; }
    public void removeLong(long id) { }
    public void removeName(String source) { }
    /**
     * answerId is a short, so a script number such as 70000 arrives as 4464 after narrowing.
     */
    public void setAnswerValueByClientKey(short answerId, String clientKey, String value) { }
    public void setBackTextFontColor(String color) { }
    public void setButtonStyle(short answerId, String clientKey, byte buttonStyle) { }
    public void setByteField(short id, String key, byte val) { }
    public void setCodeByte(short id, String key, byte value) { }
    public void setCodePair(short id, String addr, byte first, byte second) { }
    public void setDestination(String path) { }
    public void setDestinationAlt(String path) { }
    public void setFieldFormat(short answerId, String clientKey, byte dateFormatStyle) { }
    public void setFlagByte(short answerId, String clientKey, byte value) { }
    public void setFlagValue(boolean flag) { }
    public void setKeyedRef(short id, String key, String ref) { }
    public void setNameRef(short addr, String key, String refName) { }
    public void setNamedField(short id, String key) { }
    public void setOpByte(short addr, String key, byte value) { }
    public void setOpRef(short id, String key, String value) { }
    public void setPartPairNamed(short answerId, String clientKey, byte first, byte second) { }
    /**
     * The only default with an effect: it forwards its arguments unchanged to the runner's
     * setCustomProperty.
     */
    public void setPlainField(short id, String name, Object value) { setCustomProperty(id, name, value); }
    public void setQuadPairNamed(short answerId, String clientKey, byte first, byte second) { }
    public void setQuestionTextPadding(byte first, byte second, byte third, byte fourth) { }
    public void setRangeBytes(short addr, String key, byte start, byte end) { }
    public void setTypedByte(short id, String key, byte value) { }
    public void setValueFontColor(short answerId, String clientKey, String color) { }
    public void setValueHintText(short answerId, String clientKey, String text) { }
    public void shiftQuad(byte one, byte two, byte three, byte four) { }

    // Built-ins of both runners.

    public abstract void bitwiseOpByte(byte mask, byte flip);
    /**
     * The abstract built-ins are found by findNative like the defaults above; reflection invokes
     * the runner's implementation, with each MEL argument passed through convert.
     */
    public abstract String byteToName(byte code);
    public abstract void cancelEvent(int id);
    public abstract void checkLong(long comparisonValue, String prefix);
    public abstract void clearFlag(byte flag);
    public abstract void clearGlobalVariables();
    public abstract void clearLocalVariables();
    public abstract void clearVariables();
    public abstract void closeConnection(short connectionId);
    /**
     * The short result is widened to a Long for the script by callNative, as are int and byte
     * results.
     */
    public abstract short connect(String connectionUrl, String permissions, Hashtable fileOptParams);
    public abstract void connectNetwork(boolean enable, String name);
    /**
     * The int filters receive script numbers narrowed by intValue, so a long outside the int range
     * wraps.
     */
    public abstract long countMasterdata(long poolId, String group, String description, String filter1, String filter2, String filter3, int filter4, int filter5, int filter6);
    public abstract long countMasterdataExtended(long poolId, String group, String description, String filter1, String filter2, String filter3, int filter4, int filter5, int filter6, int from4, int to4, int from5, int to5, int from6, int to6);
    public abstract byte[] createBarcode(String message, String type, String format, double width, double height, String options);
    public abstract Hashtable createTable();
    /**
     * Hashtable parameters take a table as it is; a null argument passes as null, and any other
     * kind fails the cast in convert.
     */
    public abstract void defineClass(short op1, Hashtable op2, Hashtable op3, Hashtable op4, Hashtable op5, Hashtable op6, Hashtable op7, Hashtable op8, Hashtable op9);
    public abstract void defineFunction(short op1, String op2, String op3, String op4, String op5, boolean op6);
    public abstract void defineHandler(short op1, String op2, Hashtable op3, Hashtable op4, Hashtable op5);
    public abstract void defineMethod(short id, String name, String target, String lhs, String op, String rhs, String out, boolean batch);
    /**
     * The mask is a Byte wrapper, so a null argument stays null instead of becoming 0.
     */
    public abstract void defineRecordOp(byte op, boolean s, String e, String ref, Byte mask, String offset, String config);
    public abstract void deployWebapp(String pathToLocalOrRemoteDirOrZip, String destination);
    public abstract Hashtable filterTable(Hashtable table);
    public abstract Object findMasterdata(long poolId, String key, Hashtable filter, Hashtable options);
    /**
     * Called by execute when the outermost run ends, whether normally or by an exception.
     */
    public abstract void finishScript();
    public abstract void fireKeyEvent(String key);
    public abstract void flushEvents();
    public abstract String getAccountKey();
    public abstract String getBuildVersion();
    public abstract long getCombinedId();
    public abstract Hashtable getConnectionInfo(String connectionUrl);
    public abstract byte getConnectionQuality();
    public abstract Object getCustomProperty(short id, String name);
    public abstract String getDeviceInfo(byte type);
    public abstract String getEncodingName();
    public abstract ActionResolver getEncryptionKey();
    public abstract short getEncryptionPasswordIndex(String password);
    public abstract int getEntryCount();
    /**
     * GLOBAL nodes read their variable here, and the CacheEntry returned is what ASSIGN writes
     * through; called as a built-in, it gives the script the unwrapped value.
     */
    public abstract CacheEntry getGlobalVariable(String name);
    public abstract String getHttpErrorStream(short connectionId);
    public abstract short getHttpResponseCode(short connectionId);
    public abstract String getHttpResponseMessage(short connectionID);
    public abstract byte[] getIconData(byte iconId);
    public abstract ImageSize getIconSize(short id);
    public abstract Hashtable getImageInfo(byte[] imageData);
    /**
     * Backs LOCAL nodes, as getVariable backs SLOT nodes.
     */
    public abstract CacheEntry getLocalVariable(short id);
    public abstract Hashtable getLocation();
    public abstract Hashtable getMasterdataEntry(long poolId, String key);
    public abstract CacheEntry getNamedVariable(String name, String scopeName);
    public abstract byte getNetworkCategory();
    public abstract int getNumberOfBytesAvailableToReadOnConnection(short connectionId);
    public abstract String getPlatformType();
    public abstract String getProfileName();
    public abstract String getProperty(String fileName, String key);
    public abstract int getRecordCount();
    public abstract ImageSize getScreenSize();
    /**
     * The Byte result is widened to Long in callNative, like a primitive byte.
     */
    public abstract Byte getSessionStatus();
    public abstract byte getSignalLevel();
    public abstract long getSyncTimestamp();
    public abstract long getSystemId();
    public abstract CacheEntry getVariable(short id);
    public abstract Object getVariableValue(long poolId, String name);
    public abstract String getVersion();
    public abstract String getWifiSsid();
    public abstract boolean isCallbackScheduled();
    public abstract boolean isConnectionOpen(short connectionId);
    public abstract boolean isDirectory(String fileName);
    /**
     * Declared to throw; callNative unwraps the reflection wrapper, so the exception reaches the
     * script's caller as thrown.
     */
    public abstract boolean isDocumentMatching(String documentType, String usage, String procedure, String action, Hashtable itemParams, Hashtable subTables, Hashtable nestedTables, Hashtable messageTable) throws Exception;
    public abstract boolean isNetworkConnected();
    public abstract boolean isVariableDeleted(long poolId, String name);
    public abstract Hashtable listContainers(String prefix);
    public abstract Hashtable listVariables(long poolId, boolean includeEmpty);
    public abstract Object loadContainer(String name);
    public abstract Hashtable loadProperties(String fileName);
    public abstract Object loadTable(String name);
    /**
     * The Byte level and destination stay null when the script passes null.
     */
    public abstract void log(String message, Byte logLevel, Byte logDestination);
    public abstract Hashtable mapTable(Hashtable table);
    public abstract byte[] mergeSignatures(byte[] firstImage, byte[] secondImage, int targetWidth, int maxHeight, String targetFormat);
    public abstract void opCommit();
    public abstract void opDispose();
    public abstract void opFlush();
    public abstract void opHalt();
    public abstract void opPause();
    public abstract void opRecall();
    public abstract void opReset();
    public abstract void opSync();
    public abstract void opWipe();
    public abstract void popByte(byte skipValue);
    public abstract void popFrame();
    /**
     * execute calls this in its finally for every run that pushed a scope, so pushes and pops pair
     * up even when a node throws.
     */
    public abstract void popScope();
    /**
     * Arity 1, so MEL reaches this overload, not the one execute uses, by passing one argument.
     */
    public abstract void popScope(short addr);
    public abstract void postPlatformTask();
    public abstract Hashtable processTable(Hashtable table);
    public abstract void pushByteFlag(byte value);
    public abstract void pushEmpty();
    public abstract void pushFlagOp(boolean flag);
    public abstract void pushInt(int count);
    public abstract void pushIntPair(int left, int right);
    public abstract void pushKey(String text);
    public abstract void pushLabel(String name);
    public abstract void pushLong(long value);
    public abstract void pushName(String value);
    public abstract void pushPair(String left, String right);
    public abstract void pushQuad(byte one, byte two, byte three, byte four);
    public abstract void pushRef(String text);
    /**
     * execute calls this before it stores the arguments through setVariable.
     */
    public abstract void pushScope();
    public abstract void pushSmallInt(byte id);
    public abstract void pushSource(String source);
    public abstract void pushStatus(byte status);
    public abstract void pushTable(Hashtable table);
    public abstract void pushVarName(String name);
    public abstract Hashtable queryMasterdata(long poolId, String group, String description, String filter1, String filter2, String filter3, int filter4, int filter5, int filter6, int sortBy, int sortOrder, int offset, int limit);
    public abstract Hashtable queryMasterdataExtended(long poolId, String group, String description, String filter1, String filter2, String filter3, int filter4, int filter5, int filter6, int sortBy, int sortOrder, int offset, int limit, int from4, int to4, int from5, int to5, int from6, int to6);
    public abstract Object readAtIndex(byte index);
    public abstract byte[] readBinary(short connectionId, int length);
    public abstract byte[] readBytesField(short id);
    public abstract Object readEmpty();
    public abstract Object readEnd();
    public abstract String readFieldAt(short id, String key);
    public abstract String readFieldByName(short id, String name);
    public abstract byte[] readFieldBytes(short id);
    public abstract String readFieldName(short id);
    public abstract Hashtable readFlags();
    public abstract byte[] readKeyedBytes(short frame, String slot);
    public abstract Object readMarkerValue();
    public abstract Object readNothing();
    public abstract byte[] readPathBytes(short op, String path);
    /**
     * The Short result is widened to a Long in callNative.
     */
    public abstract Short readShortValue();
    public abstract String readText();
    public abstract String readTextAll(short connectionId, String encoding);
    public abstract String readTextLine(short connectionId, String encoding);
    public abstract Object readUnit();
    public abstract String readVersion();
    public abstract Object readVoid();
    public abstract void registerDocumentAttributesUsage(String usage, Hashtable attributeParams, Hashtable conditions, Hashtable scales, Hashtable inputTable);
    public abstract void registerDocumentItemsUsage(String usage, String procedure, String action, Hashtable itemParams, Hashtable conditions, Hashtable scales, Hashtable inputTable);
    public abstract void registerDocumentTablesUsage(String usage, Hashtable inputTable, Hashtable tableItems, Hashtable conditionClasses, Hashtable shippingTimes, Hashtable schedules, Hashtable mwStTax, Hashtable countyTax, Hashtable cityTax);
    public abstract void registerKeys(Hashtable keys, int handle);
    public abstract void registerTimer(short id, String name, long time);
    public abstract void releaseVar(String name);
    public abstract void removeSlot(short id);
    public abstract void reportError(String message, Exception e);
    public abstract Hashtable requestLocation();
    public abstract void resetGlobalVariables(boolean commit);
    public abstract void resetLocalVariables(boolean commit);
    public abstract void resetState();
    public abstract byte[] resizeImage(byte[] imageData, int width, int height, boolean keepRatio);
    public abstract void saveImageToMediaStorage(byte[] imageData, String fileName);
    public abstract void saveProperties(String fileName, Hashtable values) throws IOException;
    public abstract void scheduleCallback(long seconds, byte[] data);
    public abstract void scheduleTable(Hashtable table, long time);
    public abstract void scheduleTask(String name, long time);
    /**
     * The String[] values parameter accepts a table keyed 0 onward, which convert turns into an
     * array.
     */
    public abstract void sendEvent(int id, byte type, String name, String[] values, Hashtable table);
    public abstract void sendMessage(String name, Hashtable table);
    /**
     * The Integer result becomes a Long for the script.
     */
    public abstract Integer sendTable(short id, Hashtable table);
    public abstract void setBackupDestination(String path);
    public abstract void setBitFlag(byte flagValue, boolean active);
    public abstract void setBoolField(short addr, String key, boolean flag);
    public abstract void setByteAt(short id, byte index);
    public abstract void setByteRef(String varName, byte value);
    /**
     * byte[] parameters also accept text, which convert turns into bytes through
     * StringUtils2.utf8Bytes.
     */
    public abstract void setBytesField(short addr, byte[] b);
    public abstract void setBytesRef(short addr, String key, byte[] bytes);
    public abstract void setCharField(short id, String addr, byte code);
    public abstract void setClientData(String value);
    /**
     * setPlainField forwards here.
     */
    public abstract void setCustomProperty(short id, String name, Object value);
    public abstract void setEnabled(short id, String name, boolean flag);
    public abstract void setEncryptionPassword(String password, short index);
    public abstract void setEventData(int id, Object data);
    public abstract void setFieldByte(short code, String name, byte value);
    public abstract void setFieldRef(short id, String name);
    public abstract void setFlag(byte flag);
    public abstract void setFlagField(short id, String addr, boolean flag);
    public abstract void setFlagPair(short addr, String key, boolean flag);
    public abstract void setFlagRef(short addr, String key, boolean flag);
    public abstract void setFlagSlot(short id, String key, boolean flag);
    /**
     * float parameters get the floatValue of the script number, so a double argument loses
     * precision.
     */
    public abstract void setFloatField(short id, String addr, float value);
    public abstract void setFloatPair(short addr, String key, float value);
    public abstract void setFloatRef(short addr, String key, float value);
    public abstract void setFloatSlot(short id, String addr, float value);
    public abstract void setFourBytes(short addr, String key, Byte first, Byte second, Byte third, Byte fourth);
    public abstract void setGlobalVariable(String name, Object value);
    public abstract void setIndexByte(short id, String key, byte index);
    public abstract void setIndexedByte(short id, String key, byte index);
    public abstract void setIndexedValue(int index, byte value);
    public abstract void setLabelled(short addr, String key);
    public abstract void setLocalVariable(short id, Object value);
    public abstract void setMaskedField(short id, String addr, byte value);
    public abstract void setNamePair(short addr, String key, String pair);
    public abstract void setNamedPair(short addr, String key, String value, byte count);
    public abstract void setNamedRef(short id, String key);
    public abstract void setNamedSlot(short addr, String key);
    public abstract void setNamedVariable(String name, Object value, String scopeName);
    public abstract void setPackedFields(short addr, String key, byte id1, byte id2, byte id3, byte id4);
    public abstract void setPair(String fst, String snd);
    public abstract void setPairByte(short id, String field, byte value);
    public abstract void setPairField(short id, String key, byte first, byte second);
    public abstract void setPartByte(short id, String key, byte part);
    public abstract void setPartPair(short id, String key, byte part1, byte part2);
    public abstract void setPlainRef(short id, String key, String ref);
    public abstract void setProperty(String fileName, String key, String value) throws IOException;
    public abstract void setQuadField(short addr, String key, byte first, byte second, byte third, byte fourth);
    public abstract void setQuadPair(short addr, String key, byte first, byte second);
    public abstract void setQuadRef(short addr, String key, byte first, byte second, byte third, byte fourth);
    public abstract void setQuadString(short addr, String key, String first, String second, String third);
    public abstract void setRangeField(short id, String addr, byte start, byte end);
    public abstract void setRefField(short addr, String key, String value);
    public abstract void setRefPair(short id, String key, String value);
    public abstract void setRefText(short id, String key, String refName);
    public abstract void setRestoreSource(String source);
    public abstract void setSecondaryBackupDestination(String path);
    public abstract void setSecondaryRestoreSource(String source);
    public abstract void setShortField(short id, String addr, byte code);
    public abstract void setSignedField(short addr, String key, byte value);
    public abstract void setSlotByte(short addr, String key, byte value);
    public abstract void setSlotFlag(short id, String key, byte flag);
    public abstract void setSlotPair(short addr, String key, byte value);
    public abstract void setStrPair(short id, String key, String value);
    public abstract void setStrRef(short id, String key, String value);
    public abstract void setStringRef(short frame, String slot, String val);
    public abstract void setTagByte(short id, String key, byte value);
    public abstract void setTextField(short id, String text);
    public abstract void setTextRef(short id, String name);
    public abstract void setTypedField(short addr, String key, byte value);
    /**
     * execute stores its arguments through this, into slots 0 to n-1.
     */
    public abstract void setVariable(short id, Object value);
    public abstract void setWideField(short id, String key, byte word);
    public abstract void startEvents();
    /**
     * A Double passed for the long interval or the int accuracy is truncated toward zero by
     * convert.
     */
    public abstract boolean startLocationTracking(long interval, int accuracy, long timeout);
    public abstract void stopEvents();
    public abstract void storeContainer(String name, Object value, short type);
    public abstract void storeObject(String key, Object value);
    public abstract void storeQuad(byte first, byte second, byte third, byte fourth);
    public abstract void storeVarValue(String varName, Object value);
    public abstract void swapBytes(byte lhs, byte rhs);
    public abstract byte[] toBitEncoded(byte[] imageData, boolean invert);
    public abstract byte[] toPcx(byte[] imageData);
    public abstract Hashtable transformTable(Hashtable table);
    public abstract void unregisterUsage(String usage, String procedure, String action);
    public abstract void unzipArchive(String inArchivePath, String destination);
    public abstract void updateMasterdata(long poolId, Hashtable values, boolean trackChanges, boolean transmit, boolean overwrite);
    public abstract void updatePassword(String password);
    public abstract void writeBinary(short connectionId, byte[] inputData);
    public abstract void writeText(short connectionId, String inputData, String encoding);
    /**
     * Each of the four byte parameters is narrowed separately from its script number, so values
     * above 127 wrap.
     */
    public abstract void xorQuad(byte one, byte two, byte three, byte four);
}
