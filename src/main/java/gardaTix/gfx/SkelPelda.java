/*
 * Runs a small interactive skeleton scenario on top of Skel. init fills the inherited canvas with
 * one diagram row of four columns before calling super.init. skel_main asks for a name, then loops
 * on moves until the user quits. Each traced constructor or method wraps its body in constructor()
 * or enter() and then leave(), so the log and the diagram nest the calls. main hosts the applet in
 * a frame and exits when the window closes.
 */
package gardaTix.gfx;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/* Pelda szkeleton program: a Kisgomboc kincset keres. Egyben az applet
 * gazdaja is: keretbe teszi, elinditja, az ablak bezarasakor kilep. */
public class SkelPelda extends Skel {

	public static class Kincs {
		public Kincs() {
			// skel is the shared static instance from Skel, so static nested classes can log
			// without holding a reference to the applet.
			skel.constructor();
			skel.leave();
		}
	}

	public static class Kisgomboc {
		private String nev;

		public Kisgomboc(String o_nev) {
			skel.constructor();
			nev = o_nev;
			skel.leave();
		}

		public void lep(int mezo) {
			skel.enter();
			// A yes answer creates a Kincs, so its constructor is logged nested inside lep, before
			// felvesz.
			if (skel.ask_boolean("Van kincs a(z) " + mezo + ". mezon?")) {
				felvesz(new Kincs());
			}
			skel.leave();
		}

		public void felvesz(Kincs k) {
			skel.enter();
			skel.println_plussz(" " + nev + " felvette a kincset.");
			skel.leave();
		}
	}

	public void init() {
		c = new SzekvenciaCanvas();
		// Each entry pairs a class name with a column label and an index; the empty-name entry at
		// index 0 is the column that unlisted callers fall into.
		c.sorok = new SzekvenciaSor[] {new SzekvenciaSor(
				new SzekvenciaBejegyzes[] {
						new SzekvenciaBejegyzes("", "Egyéb", 0),
						new SzekvenciaBejegyzes("gardaTix.gfx.SkelPelda", "Pelda", 1),
						new SzekvenciaBejegyzes("Kisgomboc", "Gomboc", 2),
						new SzekvenciaBejegyzes("Kincs", "Kincs", 3)},
				0)};
		// Counts the one row already placed in sorok, so the next event is written after it.
		c.utso = 1;
		super.init();
	}

	public void skel_main() {
		enter();
		Kisgomboc g = new Kisgomboc(ask_string("Mi a Kisgomboc neve?"));
		// ask returns the index of the chosen option in "lep/kilep", so 0 means lep and any other
		// choice ends the loop.
		while (ask("Mit tegyen a Kisgomboc?", "lep/kilep") == 0) {
			// Answers outside 1 to 10 are asked again, as the test log shows for this prompt.
			g.lep(ask_int("Hova lepjen?", 1, 10));
		}
		leave();
	}

	public static void main(String[] args) {
		final SkelPelda p = new SkelPelda();
		Frame f = new Frame("Szkeleton");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				p.destroy();
				System.exit(0);
			}
		});
		p.init();
		// Fixes the preferred size to the size the applet has after init, so pack sizes the frame
		// around it.
		p.setPreferredSize(p.getSize());
		f.add(p);
		f.pack();
		f.setVisible(true);
		p.start();
	}
}
