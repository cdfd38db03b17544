package gardaTix.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SkelTest {

	/* Felveszi, mit rajzol egy sor: a fejlec dobozait, a nyilakat
	 * oszloptol oszlopig, vegul a futo (vastag eletvonalu) oszlopokat. */
	static class Rajzolo extends Skel.SzekvenciaCanvas {
		private static final int TAV = Skel.SzekvenciaBejegyzes.TAVOLSAG;
		private BufferedImage kep;
		private String rajz;

		public Graphics getGraphics2() {
			return kep.getGraphics();
		}

		public void drawStringKeret(String s, int x, int y) {
			rajz += "[" + s + "] ";
		}

		public void drawStringNyil(String s, int honnan, int y, int hova) {
			rajz += s + ":" + honnan / TAV + ">" + hova / TAV + " ";
		}

		String rajzol(Skel.SzekvenciaSor sor) {
			kep = new BufferedImage(4 * TAV, 40, BufferedImage.TYPE_INT_RGB);
			rajz = "";
			sor.fejlec_kirajzol(this, 10);
			sor.kirajzol(this, 30);
			rajz += "fut:";
			for (int i = 0; i < 4; ++i) {
				if (kep.getRGB(TAV / 2 + TAV * i + 1, 28) == Color.cyan.getRGB()) rajz += i;
			}
			return rajz;
		}
	}

	private static class Konstrualt {
		Object[] keretek;

		Konstrualt() {
			keretek = hivo();
		}
	}

	private static Object[] hivo() {
		return new Object[] {Skel.honnanHivtak(), new Throwable().getStackTrace()};
	}

	@Test
	public void honnanHivtakAVeremKereteitAdja() {
		Object[] o = new Konstrualt().keretek;
		Skel.StackKeret[] k = (Skel.StackKeret[])o[0];
		StackTraceElement[] valodi = (StackTraceElement[])o[1];
		assertEquals(valodi.length, k.length);
		assertEquals("gardaTix.gfx.SkelTest.hivo [SkelTest.java:"
				+ valodi[0].getLineNumber() + "]", k[0].toString2());
		assertEquals("gardaTix.gfx.SkelTest$Konstrualt", k[1].getKlassz());
		assertEquals(Skel.StackKeret.CONSTRUCTOR, k[1].getMetodus());
		assertEquals("SkelTest.java", k[1].getFilenev());
		assertEquals(valodi[1].getLineNumber(), k[1].getSorszam());
		assertEquals("honnanHivtakAVeremKereteitAdja", k[2].getMetodus());
	}

	private static Skel.StackKeret keret(String klassz, String metodus) {
		return new Skel.StackKeret(klassz, metodus);
	}

	@Test
	public void szekvenciaSorSzabalyai() {
		Rajzolo r = new Rajzolo();
		Skel.SzekvenciaSor sor = new Skel.SzekvenciaSor(
				new Skel.SzekvenciaBejegyzes[] {
						new Skel.SzekvenciaBejegyzes("", "Egyeb", 0),
						new Skel.SzekvenciaBejegyzes("a.A", "A", 1),
						new Skel.SzekvenciaBejegyzes("B", "B", 2)},
				0);
		assertEquals("[Egyeb*0] [A*0] [B*0] fut:0", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		sor.esemeny(keret("a.Kulso", "run"), keret("a.A", "m"), Skel.SzekvenciaSor.T_HIVAS);
		assertEquals("[Egyeb*0] [A*0] [B*0] m:0>1 fut:01", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		sor.esemeny(keret("a.A", "m"), keret("a.A$B", Skel.StackKeret.CONSTRUCTOR),
				Skel.SzekvenciaSor.T_KONSTRUKTOR);
		assertEquals("[Egyeb*0] [A*0] [B*1] :1>2 fut:012", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		sor.esemeny(keret("a.A", "m"), keret("a.A$B", Skel.StackKeret.CONSTRUCTOR),
				Skel.SzekvenciaSor.T_VISSZATERES);
		assertEquals("[Egyeb*0] [A*0] [B*1] <vissza>:2>1 fut:01", r.rajzol(sor));

		sor = new Skel.SzekvenciaSor(sor);
		sor.esemeny(keret("a.A", "m"), keret("a.A$C", "n"), Skel.SzekvenciaSor.T_HIVAS);
		assertEquals("[Egyeb*0] [A*0] [B*1] n:1>0 fut:01", r.rajzol(sor));

		try {
			sor.esemeny(keret("a.A", "m"), keret("a.A", "m"), Skel.SzekvenciaSor.T_HIVAS);
			fail("egy sorba ket esemeny");
		} catch (Skel.SzekvenciaSor.MarHivtakError e) {
		}
		try {
			new Skel.SzekvenciaSor(sor).esemeny(keret("a.A", "m"), keret("a.A", "m"),
					Skel.SzekvenciaSor.T_SEMMI);
			fail("ismeretlen tipus");
		} catch (Skel.SzekvenciaSor.HibasTipusError e) {
		}
	}
}
