/*
 * Strips diacritics from text by mapping listed accented Latin letters to plain ASCII letters and
 * turning line feeds, carriage returns and tabs into spaces. bezOgonkow works on a String and
 * copies it only when a character changes. bezOgonkowiRNT rewrites a char array in place, using
 * znakBezOgonka for letters. main prints a sample before and after. Characters not listed, such as
 * 'Ç', pass through unchanged.
 */
package pl.zensalia.lib;

public class Uzytkowe {

  /**
   * Returns s itself when nothing matches and a new String otherwise; a null s throws
   * NullPointerException at s.length(). For example, "Kč" becomes "Kc".
   */
  public static String bezOgonkow(String s) {
    // Stays null until the first replacement, so input with nothing to replace allocates no array.
    char[] chars = null;

    int N = s.length();
    for (int i = 0; i < N; i++) {
      switch (s.charAt(i)) {
      case 'Á':
      case 'Ä':
      case 'Ā':
      case 'Ą':
        chars = zastapZnak(chars, s, i, 'A');
        break;
      case 'É':
      case 'Ė':
      case 'Ę':
      case 'Ě':
        chars = zastapZnak(chars, s, i, 'E');
        break;
      case 'Í':
      case 'Î':
      case 'Ī':
      case 'Į':
        chars = zastapZnak(chars, s, i, 'I');
        break;
      case 'Ó':
      case 'Ô':
      case 'Ő':
        chars = zastapZnak(chars, s, i, 'O');
        break;
      case 'Ú':
      case 'Ü':
      case 'Ū':
      case 'Ů':
      case 'Ű':
      case 'Ų':
        chars = zastapZnak(chars, s, i, 'U');
        break;
      case 'Ý':
        chars = zastapZnak(chars, s, i, 'Y');
        break;

      // ß maps to the single letter 'B', so "Straße" becomes "StraBe".
      case '\u00df':
        chars = zastapZnak(chars, s, i, 'B');
        break;

      // Lowercase letters map to lowercase bases and the uppercase cases above map to uppercase
      // ones, so letter case is kept.
      case 'á':
      case 'ä':
      case 'ā':
      case 'ą':
        chars = zastapZnak(chars, s, i, 'a');
        break;
      case 'é':
      case 'ė':
      case 'ę':
      case 'ě':
        chars = zastapZnak(chars, s, i, 'e');
        break;
      case 'í':
      case 'î':
      case 'ī':
      case 'į':
        chars = zastapZnak(chars, s, i, 'i');
        break;
      case 'ó':
      case 'ô':
      case 'ő':
        chars = zastapZnak(chars, s, i, 'o');
        break;
      case 'ú':
      case 'ü':
      case 'ū':
      case 'ů':
      case 'ű':
      case 'ų':
        chars = zastapZnak(chars, s, i, 'u');
        break;
      case 'ý':
        chars = zastapZnak(chars, s, i, 'y');
        break;

      case 'Ć':
      case 'Č':
        chars = zastapZnak(chars, s, i, 'C');
        break;
      case 'ć':
      case 'č':
        chars = zastapZnak(chars, s, i, 'c');
        break;
      case 'Ď':
        chars = zastapZnak(chars, s, i, 'D');
        break;
      case 'ď':
        chars = zastapZnak(chars, s, i, 'd');
        break;
      case 'Ģ':
        chars = zastapZnak(chars, s, i, 'G');
        break;
      case 'ģ':
        chars = zastapZnak(chars, s, i, 'g');
        break;
      case 'Ķ':
        chars = zastapZnak(chars, s, i, 'K');
        break;
      case 'ķ':
        chars = zastapZnak(chars, s, i, 'k');
        break;
      case 'Ĺ':
      case 'Ļ':
      case 'Ł':
        chars = zastapZnak(chars, s, i, 'L');
        break;
      case 'ĺ':
      case 'ļ':
      case 'ł':
        chars = zastapZnak(chars, s, i, 'l');
        break;
      case 'Ń':
      case 'Ņ':
      case 'Ň':
        chars = zastapZnak(chars, s, i, 'N');
        break;
      case 'ń':
      case 'ņ':
      case 'ň':
        chars = zastapZnak(chars, s, i, 'n');
        break;
      case 'Ř':
        chars = zastapZnak(chars, s, i, 'R');
        break;
      case 'ř':
        chars = zastapZnak(chars, s, i, 'r');
        break;
      case 'Ś':
      case 'Š':
      case 'Ș':
        chars = zastapZnak(chars, s, i, 'S');
        break;
      case 'ś':
      case 'š':
      case 'ſ':
      case 'ș':
        chars = zastapZnak(chars, s, i, 's');
        break;
      case 'Ť':
      case 'Ț':
        chars = zastapZnak(chars, s, i, 'T');
        break;
      case 'ť':
      case 'ț':
        chars = zastapZnak(chars, s, i, 't');
        break;
      case 'Ź':
      case 'Ż':
      case 'Ž':
        chars = zastapZnak(chars, s, i, 'Z');
        break;
      case 'ź':
      case 'ż':
      case 'ž':
        chars = zastapZnak(chars, s, i, 'z');
        break;

      // Each character is replaced one for one, so the length stays the same and index i still
      // lines up with the copied array.
      case '\n':
      case '\t':
      case '\r':
        chars = zastapZnak(chars, s, i, ' ');
        break;

      default:
        break;
      }
    }
    if (chars != null) {
      String s2 = String.valueOf(chars);
      return s2;
    }
    return s;
  }

  /**
   * Copies s into a new array only when tab is null, then overwrites position i. Later calls reuse
   * the returned array, so the caller must store the result back.
   */
  private static char[] zastapZnak(char[] tab, String s, int i, char c) {
    if (tab == null)
      tab = s.toCharArray();
    tab[i] = c;
    return tab;
  }

  /**
   * Changes the caller's array directly; no copy is made and nothing is returned.
   */
  public static void bezOgonkowiRNT(char[] tab) {
    int N = tab.length;
    for (int i = 0; i < N; i++) {
      // Whitespace is handled here because znakBezOgonka returns every ASCII character, including
      // '\n', '\t' and '\r', unchanged.
      switch (tab[i]) {
      case '\n':
      case '\t':
      case '\r':
        tab[i] = ' ';
        break;

      default:
        tab[i] = znakBezOgonka(tab[i]);
        break;
      }
    }
  }

  /**
   * Single-character form of the bezOgonkow mapping: for example, 'ł' gives 'l' and 'é' gives 'e',
   * and anything unlisted is returned as is.
   */
  public static char znakBezOgonka(char z) {
    // only non-ASCII characters are mapped
    if (z > '\u007f') {
      switch (z) {
      case '\n':
      case '\r':
      case '\t':
        return ' ';

      case 'Á':
      case 'Ä':
      case 'Ā':
      case 'Ą':
        return 'A';
      case 'É':
      case 'Ė':
      case 'Ę':
      case 'Ě':
        return 'E';
      case 'Í':
      case 'Î':
      case 'Ī':
      case 'Į':
        return 'I';
      case 'Ó':
      case 'Ô':
      case 'Ő':
        return 'O';
      case 'Ú':
      case 'Ü':
      case 'Ū':
      case 'Ů':
      case 'Ű':
      case 'Ų':
        return 'U';
      case 'Ý':
        return 'Y';

      case '\u00df':
        return 'B';

      case 'á':
      case 'ä':
      case 'ā':
      case 'ą':
        return 'a';
      case 'é':
      case 'ė':
      case 'ę':
      case 'ě':
        return 'e';
      case 'í':
      case 'î':
      case 'ī':
      case 'į':
        return 'i';
      case 'ó':
      case 'ô':
      case 'ő':
        return 'o';
      case 'ú':
      case 'ü':
      case 'ū':
      case 'ů':
      case 'ű':
      case 'ų':
        return 'u';
      case 'ý':
        return 'y';

      case 'Ć':
      case 'Č':
        return 'C';
      case 'ć':
      case 'č':
        return 'c';
      case 'Ď':
        return 'D';
      case 'ď':
        return 'd';
      case 'Ģ':
        return 'G';
      case 'ģ':
        return 'g';
      case 'Ķ':
        return 'K';
      case 'ķ':
        return 'k';
      case 'Ĺ':
      case 'Ļ':
      case 'Ł':
        return 'L';
      case 'ĺ':
      case 'ļ':
      case 'ł':
        return 'l';
      case 'Ń':
      case 'Ņ':
      case 'Ň':
        return 'N';
      case 'ń':
      case 'ņ':
      case 'ň':
        return 'n';
      case 'Ř':
        return 'R';
      case 'ř':
        return 'r';
      case 'Ś':
      case 'Š':
      case 'Ș':
        return 'S';
      case 'ś':
      case 'š':
      case 'ſ':
      case 'ș':
        return 's';
      case 'Ť':
      case 'Ț':
        return 'T';
      case 'ť':
      case 'ț':
        return 't';
      case 'Ź':
      case 'Ż':
      case 'Ž':
        return 'Z';
      case 'ź':
      case 'ż':
      case 'ž':
        return 'z';

      default:
        break;
      }
    }
    return z;
  }

  /**
   * Prints a sample sentence before and after bezOgonkow; for example, "nový ceník" prints as
   * "novy cenik".
   */
  public static void main(String[] args) {
    String s = "V platnosti je nový ceník služeb. Výrazně jsme snížili cenu u nejpoužívanějšího tarifu. U ostatních tarifů došlo ke snížení částky bez DPH. Dále došlo ke snížení ceny o 12,- Kč, které budou fakturovány zvlášť jako položka za tištěný doklad, pokud ho klient požaduje.";
    System.out.println("z ogonkami:\t" + s);
    System.out.println("bez ogonków:\t" + bezOgonkow(s));
  }
}
