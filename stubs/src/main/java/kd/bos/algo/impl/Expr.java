/*
 * Stand-in for the host platform's data engine: the one small expression language used by
 * DataSet operations and store queries (literals, names, + - * /, comparisons, and/or/not,
 * in, case when, concat), with an optional item alias: "expr [[as] alias]".
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public final class Expr {

    public interface Resolver {
        Object get(String name);
    }

    public static final class Item {
        public final Expr expr;
        public final String name;

        private Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    private static final List<String> CMP = Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=");
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "in", "case", "when", "then",
            "else", "end", "as");

    private final String op;
    private final Object v;
    private final Expr[] a;

    private Expr(String op, Object v, Expr... a) {
        this.op = op;
        this.v = v;
        this.a = a;
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.end();
        return e;
    }

    public static Item parseItem(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        String name = null;
        int cut = text.length();
        if (p.tok() != null && p.tok().k == 'w') {
            cut = p.tok().pos;
            p.eat("as");
            name = p.word();
        }
        p.end();
        if (name == null) {
            name = "id".equals(e.op) ? (String) e.v : text.substring(0, cut).trim();
        }
        return new Item(e, name);
    }

    public static List<Item> parseItems(String commaList) {
        List<Item> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < commaList.length(); i++) {
            char c = commaList.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(parseItem(commaList.substring(start, i)));
                start = i + 1;
            }
        }
        out.add(parseItem(commaList.substring(start)));
        return out;
    }

    public Object eval(Resolver r) {
        switch (op) {
            case "lit":
                return v;
            case "id":
                return r.get((String) v);
            case "neg": {
                Object x = a[0].eval(r);
                return x instanceof Long || x instanceof Integer ? (Object) (-((Number) x).longValue()) : num(x).negate();
            }
            case "+":
                return num(a[0].eval(r)).add(num(a[1].eval(r)));
            case "-":
                return num(a[0].eval(r)).subtract(num(a[1].eval(r)));
            case "*":
                return num(a[0].eval(r)).multiply(num(a[1].eval(r)));
            case "/": {
                BigDecimal x = num(a[0].eval(r));
                BigDecimal d = num(a[1].eval(r));
                if (d.signum() == 0) {
                    return null;
                }
                BigDecimal q = x.divide(d, MathContext.DECIMAL64).stripTrailingZeros();
                return q.scale() < 0 ? q.setScale(0) : q;
            }
            case "=":
            case "==":
                return valuesEqual(a[0].eval(r), a[1].eval(r));
            case "!=":
            case "<>":
                return !valuesEqual(a[0].eval(r), a[1].eval(r));
            case "and":
                return truthy(a[0].eval(r)) && truthy(a[1].eval(r));
            case "or":
                return truthy(a[0].eval(r)) || truthy(a[1].eval(r));
            case "not":
                return !truthy(a[0].eval(r));
            case "in": {
                Object x = a[0].eval(r);
                for (int k = 1; k < a.length; k++) {
                    if (valuesEqual(x, a[k].eval(r))) {
                        return true;
                    }
                }
                return false;
            }
            case "inname": {
                Object x = a[0].eval(r);
                Object c = r.get((String) v);
                if (!(c instanceof Collection)) {
                    throw new IllegalArgumentException("'" + v + "' is not a collection");
                }
                for (Object o : (Collection<?>) c) {
                    if (valuesEqual(x, o)) {
                        return true;
                    }
                }
                return false;
            }
            case "case": {
                int k = 0;
                for (; k + 1 < a.length; k += 2) {
                    if (truthy(a[k].eval(r))) {
                        return a[k + 1].eval(r);
                    }
                }
                return a[k].eval(r);
            }
            case "concat": {
                StringBuilder b = new StringBuilder();
                for (Expr e : a) {
                    Object o = e.eval(r);
                    b.append(o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString());
                }
                return b.toString();
            }
            default: {
                Integer c = compareValues(a[0].eval(r), a[1].eval(r));
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
            }
        }
    }

    public static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            return x != null && x.equals(bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numOrNull(a);
            BigDecimal y = numOrNull(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.equals(b);
    }

    public static Integer compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal x = numOrNull(a);
            BigDecimal y = numOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    // a condition value: true, a non-zero number, "1" or "true"
    static boolean truthy(Object o) {
        return o instanceof Number ? numOrNull(o).signum() != 0 : o != null && Boolean.TRUE.equals(bool(o));
    }

    // a number for arithmetic; null counts as 0
    static BigDecimal num(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal b = numOrNull(o);
        if (b == null) {
            throw new IllegalArgumentException("Not a number: " + o);
        }
        return b;
    }

    private static BigDecimal numOrNull(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return o instanceof Number || o instanceof String ? new BigDecimal(o.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // true for true/1/"1"/"true", false for false/0/"0"/"false", else null
    private static Boolean bool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = String.valueOf(o).trim();
        if (o instanceof Number) {
            BigDecimal n = numOrNull(o);
            s = n.compareTo(BigDecimal.ONE) == 0 ? "1" : n.signum() == 0 ? "0" : "";
        }
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        return "0".equals(s) || "false".equalsIgnoreCase(s) ? false : null;
    }

    private static final class Tok {
        final char k; // v literal, w word, o operator
        final String t;
        final Object v;
        final int pos;

        Tok(char k, String t, Object v, int pos) {
            this.k = k;
            this.t = t;
            this.v = v;
            this.pos = pos;
        }
    }

    // tokenizer and recursive-descent parser: or < and < not < comparison/in < + - < * / < unary
    private static final class Parser {
        final String s;
        final List<Tok> toks = new ArrayList<>();
        int i;

        Parser(String s) {
            this.s = s;
            int n = s.length();
            for (int j = 0; j < n; ) {
                char c = s.charAt(j);
                int st = j;
                if (Character.isWhitespace(c)) {
                    j++;
                } else if (Character.isDigit(c)) {
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    String t = s.substring(st, j);
                    boolean isLong = j < n && Character.toUpperCase(s.charAt(j)) == 'L';
                    j += isLong ? 1 : 0;
                    toks.add(new Tok('v', t, isLong || t.indexOf('.') < 0 ? (Object) Long.valueOf(t) : new BigDecimal(t), st));
                } else if (c == '\'') {
                    StringBuilder b = new StringBuilder();
                    for (j++; ; j++) {
                        if (j >= n) {
                            throw err("unclosed quote");
                        }
                        if (s.charAt(j) == '\'') {
                            if (j + 1 < n && s.charAt(j + 1) == '\'') {
                                j++;
                            } else {
                                j++;
                                break;
                            }
                        }
                        b.append(s.charAt(j));
                    }
                    toks.add(new Tok('v', null, b.toString(), st));
                } else if (Character.isLetter(c) || c == '_') {
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add(new Tok('w', s.substring(st, j), null, st));
                } else {
                    String two = s.substring(j, Math.min(n, j + 2));
                    String t = CMP.contains(two) ? two : String.valueOf(c);
                    if ("=<>+-*/(),".indexOf(c) < 0 && !"!=".equals(t)) {
                        throw err("unexpected '" + c + "'");
                    }
                    j += t.length();
                    toks.add(new Tok('o', t, null, st));
                }
            }
        }

        IllegalArgumentException err(String m) {
            return new IllegalArgumentException(m + " in expression: " + s);
        }

        Tok tok() {
            return i < toks.size() ? toks.get(i) : null;
        }

        boolean eat(String w) {
            Tok t = tok();
            if (t != null && t.k != 'v' && t.t.equalsIgnoreCase(w)) {
                i++;
                return true;
            }
            return false;
        }

        void need(String w) {
            if (!eat(w)) {
                throw err("expected '" + w + "'");
            }
        }

        String word() {
            Tok t = tok();
            if (t == null || t.k != 'w' || KEYWORDS.contains(t.t.toLowerCase())) {
                throw err("expected a name");
            }
            i++;
            return t.t;
        }

        void end() {
            if (tok() != null) {
                throw err("unexpected '" + s.substring(tok().pos) + "'");
            }
        }

        Expr expr() {
            Expr e = and();
            while (eat("or")) {
                e = new Expr("or", null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (eat("and")) {
                e = new Expr("and", null, e, not());
            }
            return e;
        }

        Expr not() {
            return eat("not") ? new Expr("not", null, not()) : cmp();
        }

        Expr cmp() {
            Expr e = add();
            for (String o : CMP) {
                if (eat(o)) {
                    return new Expr(o, null, e, add());
                }
            }
            int mark = i;
            boolean neg = eat("not");
            if (!eat("in")) {
                i = mark;
                return e;
            }
            Expr in;
            if (eat("(")) {
                List<Expr> l = new ArrayList<>();
                l.add(e);
                if (!eat(")")) {
                    do {
                        l.add(expr());
                    } while (eat(","));
                    need(")");
                }
                in = new Expr("in", null, l.toArray(new Expr[0]));
            } else {
                in = new Expr("inname", word(), e);
            }
            return neg ? new Expr("not", null, in) : in;
        }

        Expr add() {
            Expr e = mul();
            while (true) {
                if (eat("+")) {
                    e = new Expr("+", null, e, mul());
                } else if (eat("-")) {
                    e = new Expr("-", null, e, mul());
                } else {
                    return e;
                }
            }
        }

        Expr mul() {
            Expr e = unary();
            while (true) {
                if (eat("*")) {
                    e = new Expr("*", null, e, unary());
                } else if (eat("/")) {
                    e = new Expr("/", null, e, unary());
                } else {
                    return e;
                }
            }
        }

        Expr unary() {
            if (eat("-")) {
                return new Expr("neg", null, unary());
            }
            eat("+");
            return primary();
        }

        Expr primary() {
            Tok t = tok();
            if (t == null) {
                throw err("unexpected end");
            }
            i++;
            if (t.k == 'v') {
                return new Expr("lit", t.v);
            }
            if ("(".equals(t.t)) {
                Expr e = expr();
                need(")");
                return e;
            }
            String w = t.t.toLowerCase();
            if ("true".equals(w) || "false".equals(w)) {
                return new Expr("lit", Boolean.valueOf(w));
            }
            if ("null".equals(w)) {
                return new Expr("lit", null);
            }
            if ("case".equals(w)) {
                List<Expr> l = new ArrayList<>();
                while (eat("when")) {
                    l.add(expr());
                    need("then");
                    l.add(expr());
                }
                if (l.isEmpty()) {
                    throw err("expected 'when'");
                }
                l.add(eat("else") ? expr() : new Expr("lit", null));
                need("end");
                return new Expr("case", null, l.toArray(new Expr[0]));
            }
            if ("concat".equals(w) && eat("(")) {
                List<Expr> l = new ArrayList<>();
                do {
                    l.add(expr());
                } while (eat(","));
                need(")");
                return new Expr("concat", null, l.toArray(new Expr[0]));
            }
            if (t.k == 'o' || KEYWORDS.contains(w) || "(".equals(tok() == null ? null : tok().t)) {
                throw err("unexpected '" + t.t + "'");
            }
            return new Expr("id", t.t);
        }
    }
}
