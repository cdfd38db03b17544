/*
 * Drives a running Skel on its own thread and checks both its text log and its sequence-diagram
 * rows. The helpers wait until the skeleton thread blocks for input, then type answers and press
 * Enter. Once that thread ends, they strip the log down to its comparable part. Rajzolo overrides
 * the canvas drawing hooks, so each row renders as a string of boxes, arrows and running columns.
 * Separate tests cover stack-frame capture, the rules for each kind of question, string helpers
 * and the state rules of SzekvenciaSor.
 */
package gardaTix.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SkelTest {

	private static final String VEGE
	= "A szkeleton futása véget ért, a programból ki lehet lépni";

	/* Felveszi, mit rajzol egy sor: a fejlec dobozait, a nyilakat
	 * oszloptol oszlopig, vegul a futo (vastag eletvonalu) oszlopokat. */
	static class Rajzolo extends Skel.SzekvenciaCanvas {
		/**
		 * Column spacing in pixels; dividing an x coordinate by it gives the column index.
		 */
		private static final int TAV = Skel.SzekvenciaBejegyzes.TAVOLSAG;
		private BufferedImage kep;
		private String rajz;

		/**
		 * kirajzol paints lifelines through this graphics, so they land in kep, which rajzol then
		 * samples by pixel.
		 */
		public Graphics getGraphics2() {
			return kep.getGraphics();
		}

		public void drawStringKeret(String s, int x, int y) {
			rajz += "[" + s + "] ";
		}

		public void drawStringNyil(String s, int honnan, int y, int hova) {
			// Both x coordinates become column numbers, so a call from column 1 to 2 named lep
			// records "lep:1>2".
			rajz += s + ":" + honnan / TAV + ">" + hova / TAV + " ";
		}

		String fejlec(Skel.SzekvenciaSor sor) {
			rajz = "";
			sor.fejlec_kirajzol(this, 10);
			return rajz;
		}

		String rajzol(Skel.SzekvenciaSor sor) {
			// A fresh image for each row keeps pixels from an earlier row out of the sample; four
			// columns wide matches the widest diagram used here.
			kep = new BufferedImage(4 * TAV, 40, BufferedImage.TYPE_INT_RGB);
			rajz = "";
			sor.kirajzol(this, 30);
			rajz += "fut:";
			for (int i = 0; i < 4; ++i) {
				// Samples one pixel right of each column centre at y 28, just above the row
				// baseline of 30; cyan there marks a thick running lifeline.
				if (kep.getRGB(TAV / 2 + TAV * i + 1, 28) == Color.cyan.getRGB()) rajz += i;
			}
			return rajz;
		}
	}

	private static class Konstrualt {
		Object[] keretek;

		Konstrualt() {
			// honnanHivtak runs two calls deep from this constructor, so frame 1 must be the
			// constructor frame.
			keretek = hivo();
		}
	}

	private static Object[] hivo() {
		// Both traces are taken on the same line, so frame 0 of each carries the same line number.
		return new Object[] {Skel.honnanHivtak(), new Throwable().getStackTrace()};
	}

	@Test
	public void honnanHivtakAVeremKereteitAdja() {
		Object[] o = new Konstrualt().keretek;
		Skel.StackKeret[] k = (Skel.StackKeret[])o[0];
		StackTraceElement[] valodi = (StackTraceElement[])o[1];
		// Equal lengths show that honnanHivtak leaves out its own frames and starts at its caller.
		assertEquals(valodi.length, k.length);
		assertEquals("gardaTix.gfx.SkelTest.hivo [SkelTest.java:"
				+ valodi[0].getLineNumber() + "]", k[0].toString2());
		assertEquals("gardaTix.gfx.SkelTest$Konstrualt", k[1].getKlassz());
		assertEquals(Skel.StackKeret.CONSTRUCTOR, k[1].getMetodus());
		assertEquals("SkelTest.java", k[1].getFilenev());
		assertEquals(valodi[1].getLineNumber(), k[1].getSorszam());
		assertEquals("honnanHivtakAVeremKereteitAdja", k[2].getMetodus());
	}

	/* Var, amig a szkeleton szala a kiuritett valaszmezoben valaszra var
	 * (vagy veget er). */
	private static void var(Skel s, Skel.JobbTextField tf) throws InterruptedException {
		for (;;) {
			// Leading java.lang.Object frames (a wait) are skipped; the skeleton counts as blocked
			// only if the next frame is xreadln and the field has already been emptied.
			StackTraceElement[] st = s.thread.getStackTrace();
			int i = 0;
			while (i < st.length && st[i].getClassName().equals("java.lang.Object")) ++i;
			if (!s.thread.isAlive() || tf.getText().isEmpty() && i > 0 && i < st.length
					&& st[i].getMethodName().equals("xreadln")) return;
			// Polls every 5 ms until the thread is blocked or has ended.
			Thread.sleep(5);
		}
	}

	/* Beirja a valaszt, es Enter-t ut, ahogy az AWT adja: a lenyomas utan
	 * a begepeles esemenye is jon, itt a leheto legkesobb. */
	private static void valaszol(Skel s, String... valaszok) throws InterruptedException {
		// Child 2 is the answer field and child 1 the log area, as naplo reads it.
		Skel.JobbTextField tf = (Skel.JobbTextField)s.getComponent(2);
		for (String v : valaszok) {
			var(s, tf);
			// Holding the monitor keeps the skeleton thread from reading the field between setting
			// the answer and overwriting it with "?".
			synchronized (tf.monitor) {
				tf.setText(v);
				tf.keyPressed(new KeyEvent(tf, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				tf.setText("?");		// a kovetkezo xreadln uriti ki
			}
			// Waits until the next xreadln has emptied the "?" before the trailing typed Enter
			// arrives, so that keystroke meets an empty field.
			var(s, tf);
			tf.keyTyped(new KeyEvent(tf, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		}
	}

	/* A naplo a bevezeto negy sor utan, a forrassorok szama nelkul. */
	private static String naplo(Skel s) throws InterruptedException {
		// Waits up to 10 s for the skeleton to finish; the assert fails the test if it is still
		// running.
		s.thread.join(10000);
		assertFalse(s.thread.isAlive());
		String t = ((TextArea)s.getComponent(1)).getText();
		// A limit of 5 keeps everything after the fourth newline as one piece; the regex turns
		// "[SkelPelda.java:59]" into "[SkelPelda.java]" so the log does not depend on line
		// numbers.
		return t.split("\n", 5)[4].replaceAll("(\\.java):\\d+\\]", "$1]");
	}

	@Test
	public void skelPeldaVegigfut() throws InterruptedException {
		SkelPelda p = new SkelPelda();
		p.init();
		// Gives the canvas a size before start, since the number of rows the diagram keeps depends
		// on its size.
		p.c.setSize(620, 400);
		p.start();
		// In order, these give the name, choose lep, pick field 3, say a treasure is there, then
		// quit.
		valaszol(p, "Gomboc", "lep", "3", "igen", "kilep");
		assertEquals(
				"+ >>gardaTix.gfx.SkelPelda.skel_main [SkelPelda.java]\n"
				+ "+ ?? Mi a Kisgomboc neve?\n"
				+ "+ $$ Gomboc\n"
				+ "++ +>gardaTix.gfx.SkelPelda$Kisgomboc.<constructor> [SkelPelda.java]\n"
				+ "++ <<gardaTix.gfx.SkelPelda$Kisgomboc.<constructor> [SkelPelda.java]\n"
				+ "+ ?? Mit tegyen a Kisgomboc?\n"
				+ "+ |: 0=lep | 1=kilep\n"
				+ "+ $$ lep\n"
				+ "+ ?? Hova lepjen?\n"
				+ "+ 1-10 közötti egész számot várok.\n"
				+ "+ $$ 3\n"
				+ "++ >>gardaTix.gfx.SkelPelda$Kisgomboc.lep [SkelPelda.java]\n"
				+ "++ ?? Van kincs a(z) 3. mezon?\n"
				+ "++ |: 0= | 1=igen\n"
				+ "++ $$ igen\n"
				+ "+++ +>gardaTix.gfx.SkelPelda$Kincs.<constructor> [SkelPelda.java]\n"
				+ "+++ <<gardaTix.gfx.SkelPelda$Kincs.<constructor> [SkelPelda.java]\n"
				+ "+++ >>gardaTix.gfx.SkelPelda$Kisgomboc.felvesz [SkelPelda.java]\n"
				+ "+++ Gomboc felvette a kincset.\n"
				+ "+++ <<gardaTix.gfx.SkelPelda$Kisgomboc.felvesz [SkelPelda.java]\n"
				+ "++ <<gardaTix.gfx.SkelPelda$Kisgomboc.lep [SkelPelda.java]\n"
				+ "+ ?? Mit tegyen a Kisgomboc?\n"
				+ "+ |: 0=lep | 1=kilep\n"
				+ "+ $$ kilep\n"
				+ "+ <<gardaTix.gfx.SkelPelda.skel_main [SkelPelda.java]\n"
				+ VEGE,
				naplo(p));

		Rajzolo r = new Rajzolo();
		String sorok = "";
		// Renders each filled row, from 0 up to utso minus 1.
		for (int i = 0; i < p.c.utso; ++i) sorok += r.rajzol(p.c.sorok[i]) + "\n";
		assertEquals("fut:0\n"
				+ "skel_main:0>1 fut:01\n"
				+ ":1>2 fut:012\n"
				+ "<vissza>:2>1 fut:01\n"
				+ "lep:1>2 fut:012\n"
				+ ":2>3 fut:0123\n"
				+ "<vissza>:3>2 fut:012\n"
				+ "felvesz:2>2 fut:012\n"
				+ "<vissza>:2>2 fut:012\n"
				+ "<vissza>:2>1 fut:01\n"
				+ "<vissza>:1>0 fut:0\n", sorok);
		// The header is taken from the last row.
		assertEquals("[Egyéb*0] [Pelda*0] [Gomboc*1] [Kincs*1] ",
				r.fejlec(p.c.sorok[p.c.utso - 1]));
	}

	/* Skel, amely a teszt kerdeseit teszi fel. */
	private static class Kerdezo extends Skel {
		/**
		 * Runs on the skeleton thread as the body of skel_main.
		 */
		Runnable kerdesek;

		public void skel_main() {
			kerdesek.run();
		}
	}

	private static String kerdez(Runnable kerdesek, String... valaszok)
			throws InterruptedException {
		Kerdezo k = new Kerdezo();
		k.kerdesek = kerdesek;
		k.init();
		k.start();
		valaszol(k, valaszok);
		return naplo(k);
	}

	@Test
	public void kerdesekSzabalyai() throws InterruptedException {
		assertEquals(" ?? M\n |: 0=a | 1=b | 2=c\n $$ b\n=1\n"
				+ " ?? M\n |: 0=a | 1=b | 2=c\n $$ c\n=2\n" + VEGE,
				kerdez(() -> {
					// The answer "b" gives 1; "x", "3" and "-1" are each rejected since they are
					// neither an option nor an index from 0 to 2, and "2" is then accepted as
					// index 2, c.
					Skel.skel.println_plussz("=" + Skel.skel.ask("M", "a/b/c"));
					Skel.skel.println_plussz("=" + Skel.skel.ask("M", new String[] {"a", "b", "c"}));
				}, "b", "x", "3", "-1", "2"));
		// "1" is accepted and logged as "igen", giving true, while an empty answer gives false.
		assertEquals(" ?? B\n |: 0= | 1=igen\n $$ igen\n=true\n"
				+ " ?? B\n |: 0= | 1=igen\n $$ \n=false\n" + VEGE,
				kerdez(() -> {
					Skel.skel.println_plussz("=" + Skel.skel.ask_boolean("B"));
					Skel.skel.println_plussz("=" + Skel.skel.ask_boolean("B"));
				}, "1", ""));
		// 0 and 11 fall outside the range and "x" is not a number; 10 passes, so both bounds are
		// inclusive.
		assertEquals(" ?? I\n 1-10 közötti egész számot várok.\n $$ 10\n=10\n" + VEGE,
				kerdez(() -> Skel.skel.println_plussz("=" + Skel.skel.ask_int("I", 1, 10)),
						"0", "11", "x", "10"));
		assertEquals(" ?? S\n $$ szia 1/2\n=szia 1/2\n" + VEGE,
				kerdez(() -> Skel.skel.println_plussz("=" + Skel.skel.ask_string("S")),
						"szia 1/2"));
	}

	/* Nyomkovetett metodus, amelyet nem nyomkovetett metodus hiv. */
	private static class Melyseg extends SkelPelda {
		public void skel_main() {
			enter();
			kulso();
			leave();
		}

		/**
		 * kulso does not trace itself, so the enter in belso is left out of the log.
		 */
		void kulso() {
			belso();
		}

		void belso() {
			enter();
			leave();
		}
	}

	@Test
	public void nemKovetettMelysegbolHivastKihagyEsADiagramGorget() throws InterruptedException {
		Melyseg m = new Melyseg();
		m.init();
		m.start();
		assertEquals("+ >>gardaTix.gfx.SkelTest$Melyseg.skel_main [SkelTest.java]\n"
				+ "+ <<gardaTix.gfx.SkelTest$Melyseg.skel_main [SkelTest.java]\n"
				+ VEGE,
				naplo(m));
		// a meg nem lathato diagramra ket sor fer: a ket utolso marad
		Rajzolo r = new Rajzolo();
		// Only two rows are kept here, the last two.
		assertEquals(2, m.c.utso);
		// The Melyseg class matches no listed column, so skel_main lands in column 0 and draws
		// from column 0 to itself.
		assertEquals("skel_main:0>0 fut:0", r.rajzol(m.c.sorok[0]));
		assertEquals("<vissza>:0>0 fut:0", r.rajzol(m.c.sorok[1]));
	}

	@Test
	public void segedfuggvenyek() {
		// Empty pieces between separators are kept, and an empty input yields one empty string.
		assertArrayEquals(new String[] {"lep", "", "kilep"}, Skel.str_split('/', "lep//kilep"));
		assertArrayEquals(new String[] {""}, Skel.str_split('/', ""));
		assertEquals("++", Skel.n_db_plussz(2));
		assertEquals(50, Skel.n_db_plussz(50).length());
	}

	private static Skel.StackKeret keret(String klassz, String metodus) {
		return new Skel.StackKeret(klassz, metodus);
	}

	@Test
	public void szekvenciaSorSzabalyai() {
		Rajzolo r = new Rajzolo();
		// Column 0 is the empty-name entry, and the last argument equals its index, as it does in
		// SkelPelda.
		Skel.SzekvenciaSor sor = new Skel.SzekvenciaSor(
				new Skel.SzekvenciaBejegyzes[] {
						new Skel.SzekvenciaBejegyzes("", "Egyeb", 0),
						new Skel.SzekvenciaBejegyzes("a.A", "A", 1),
						new Skel.SzekvenciaBejegyzes("B", "B", 2)},
				0);
		assertEquals("fut:0", r.rajzol(sor));

		// Each new row is built from the previous one, carrying over which columns are running.
		sor = new Skel.SzekvenciaSor(sor);
		// The unlisted caller a.Kulso maps to column 0 and a.A to column 1, giving "m:0>1".
		sor.esemeny(keret("a.Kulso", "run"), keret("a.A", "m"), Skel.SzekvenciaSor.T_HIVAS);
		assertEquals("m:0>1 fut:01", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		// a.A$B matches the B entry through its nested name, so it maps to column 2; a constructor
		// arrow has an empty label.
		sor.esemeny(keret("a.A", "m"), keret("a.A$B", Skel.StackKeret.CONSTRUCTOR),
				Skel.SzekvenciaSor.T_KONSTRUKTOR);
		assertEquals("[Egyeb*0] [A*0] [B*1] ", r.fejlec(sor));
		assertEquals(":1>2 fut:012", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		sor.esemeny(keret("a.A", "m"), keret("a.A$B", Skel.StackKeret.CONSTRUCTOR),
				Skel.SzekvenciaSor.T_VISSZATERES);
		assertEquals("<vissza>:2>1 fut:01", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		// a.A$C matches no entry and falls into column 0, which leaves the header unchanged.
		sor.esemeny(keret("a.A", "m"), keret("a.A$C", "n"), Skel.SzekvenciaSor.T_HIVAS);
		assertEquals("[Egyeb*0] [A*0] [B*1] ", r.fejlec(sor));
		assertEquals("n:1>0 fut:01", r.rajzol(sor));

		// Here the empty-name entry sits at index 1 and the last argument is 1, so the unlisted
		// caller maps to column 1: "m:1>0".
		sor = new Skel.SzekvenciaSor(new Skel.SzekvenciaSor(
				new Skel.SzekvenciaBejegyzes[] {
						new Skel.SzekvenciaBejegyzes("a.A", "A", 0),
						new Skel.SzekvenciaBejegyzes("", "Egyeb", 1)},
				1));
		sor.esemeny(keret("a.Kulso", "run"), keret("a.A", "m"), Skel.SzekvenciaSor.T_HIVAS);
		assertEquals("m:1>0 fut:01", r.rajzol(sor));

		try {
			// A row takes only one event; a second one throws MarHivtakError.
			sor.esemeny(keret("a.A", "m"), keret("a.A", "m"), Skel.SzekvenciaSor.T_HIVAS);
			fail("egy sorba ket esemeny");
		} catch (Skel.SzekvenciaSor.MarHivtakError e) {
		}
		try {
			// T_SEMMI is not an accepted event type and raises HibasTipusError.
			new Skel.SzekvenciaSor(sor).esemeny(keret("a.A", "m"), keret("a.A", "m"),
					Skel.SzekvenciaSor.T_SEMMI);
			fail("ismeretlen tipus");
		} catch (Skel.SzekvenciaSor.HibasTipusError e) {
		}
	}
}
