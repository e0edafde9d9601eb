// Stand-in for the expression evaluator: infix -> reverse Polish notation (ONP) and its evaluation.
package pl.zensalia.rachmistrz;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Vector;

public class Rachmistrz {
	public Vector<function> functions = new Vector<>();

	/** Function call in ONP: the function and its argument count. */
	public static class Wywolanie {
		public final function f;
		public final int n;

		Wywolanie(function f, int n) {
			this.f = f;
			this.n = n;
		}

		@Override
		public String toString() {
			return f.getName() + "/" + n;
		}
	}

	/** ONP of the expression: Doubles, Characters + - * / (~ is unary minus) and Wywolanie. */
	public Vector<Object> ONP(String w) throws Exception {
		Parser p = new Parser(w);
		p.wyrazenie();
		p.spacje();
		if (p.i < w.length()) throw p.blad();
		return p.wy;
	}

	public static Object warONP(Vector<Object> onp) throws Exception {
		if (onp == null) throw new Exception("Brak wyrażenia");
		Deque<Double> st = new ArrayDeque<>();
		for (Object o : onp) {
			if (o instanceof Number) {
				st.push(((Number) o).doubleValue());
			} else if (o instanceof Wywolanie) {
				Wywolanie f = (Wywolanie) o;
				Object[] arg = new Object[f.n];
				for (int k = f.n - 1; k >= 0; k--) arg[k] = st.pop();
				st.push(liczba(f.f.getValue(arg), f.f.getName()));
			} else if (o.equals('~')) {
				st.push(-st.pop());
			} else {
				double b = st.pop(), a = st.pop();
				switch ((Character) o) {
					case '+': st.push(a + b); break;
					case '-': st.push(a - b); break;
					case '*': st.push(a * b); break;
					case '/':
						if (b == 0) throw new ArithmeticException("Dzielenie przez zero");
						st.push(a / b);
						break;
					default: throw new Exception("Nieznany operator " + o);
				}
			}
		}
		if (st.size() != 1) throw new Exception("Błędne wyrażenie ONP");
		return st.pop();
	}

	private static double liczba(Object w, String fun) throws Exception {
		if (w instanceof Number) return ((Number) w).doubleValue();
		if (w == null) throw new Exception("Brak wartości funkcji " + fun);
		try {
			java.lang.reflect.Method m = w.getClass().getMethod("numberValue");
			m.trySetAccessible();
			Object n = m.invoke(w);
			if (n instanceof Number) return ((Number) n).doubleValue();
		} catch (NoSuchMethodException e) {
		}
		return Double.parseDouble(w.toString().trim());
	}

	/** Recursive descent writing ONP as it goes. */
	private class Parser {
		final String s;
		final Vector<Object> wy = new Vector<>();
		int i;

		Parser(String s) {
			this.s = s == null ? "" : s;
		}

		Exception blad() {
			return new Exception("Błąd składni w pozycji " + (i + 1) + ": " + s);
		}

		void spacje() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		boolean jest(char c) {
			spacje();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		void wyrazenie() throws Exception {
			skladnik();
			while (true) {
				if (jest('+')) { skladnik(); wy.add('+'); }
				else if (jest('-')) { skladnik(); wy.add('-'); }
				else return;
			}
		}

		void skladnik() throws Exception {
			czynnik();
			while (true) {
				if (jest('*')) { czynnik(); wy.add('*'); }
				else if (jest('/')) { czynnik(); wy.add('/'); }
				else return;
			}
		}

		void czynnik() throws Exception {
			if (jest('-')) { czynnik(); wy.add('~'); return; }
			if (jest('+')) { czynnik(); return; }
			if (jest('(')) {
				wyrazenie();
				if (!jest(')')) throw blad();
				return;
			}
			int p = i;
			if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
				try {
					wy.add(Double.valueOf(s.substring(p, i)));
				} catch (NumberFormatException e) {
					i = p;
					throw blad();
				}
				return;
			}
			if (i < s.length() && Character.isLetter(s.charAt(i))) {
				while (i < s.length() && Character.isJavaIdentifierPart(s.charAt(i))) i++;
				String nazwa = s.substring(p, i);
				function f = null;
				for (function k : functions)
					if (f == null && nazwa.equals(k.getName())) f = k;
				if (f == null) throw new Exception("Nieznana funkcja: " + nazwa);
				int n = 0;
				if (jest('(') && !jest(')')) {
					do {
						wyrazenie();
						n++;
					} while (jest(','));
					if (!jest(')')) throw blad();
				}
				wy.add(new Wywolanie(f, n));
				return;
			}
			throw blad();
		}
	}
}
