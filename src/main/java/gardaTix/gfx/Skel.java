/*
 * An applet that logs method calls as indented text lines and draws them as a sequence diagram,
 * while asking the user questions on a separate worker thread. init builds the canvas, the output
 * area and the input field, and creates the thread, which start launches. run records the base
 * stack depth, then calls skel_main. enter, leave and constructor parse the current stack trace
 * with honnanHivtak, update the plus-sign prefix that tracks depth and forward caller and callee
 * frames to SzekvenciaCanvas, which keeps a sliding window of diagram rows, each copied from the
 * previous one. The ask methods block the worker thread in JobbTextField.xreadln until Enter is
 * pressed on the event thread.
 */
package gardaTix.gfx;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class Skel extends OkosAWT.OkosApplet implements Runnable {

	/**
	 * Set in init to the instance most recently initialized.
	 */
	public static Skel skel = null;

	/**
	 * Source of prefixes for n_db_plussz, which takes substrings of it and concatenates copies for
	 * longer counts.
	 */
	private static final String sok_plussz
	= "++++++++++++++++++++++++++++++++++++++++++++++++";

	/**
	 * Its length is the logged call depth relative to AlapPlussz; run resets it to "", enter,
	 * leave and constructor change it, and every prompt and echo line starts with it.
	 */
	private String mostPlussz;

	/**
	 * Hands one typed line from the event thread, in keyPressed, to a thread blocked in xreadln,
	 * through the shared monitor.
	 */
	public static class JobbTextField extends TextField
	implements KeyListener {
		private static class Monitor {}

		/**
		 * Volatile because keyPressed writes it on the event thread and the waiting thread reads
		 * it.
		 */
		protected volatile String sor;
		protected JobbTextArea jta;
		protected Monitor monitor = new Monitor();

		public String getSor() {
			return sor;
		}

		/**
		 * Echoes the answer into the linked text area after a "$$ " marker.
		 */
		public String readln() {
			xreadln();
			jta.println("$$ " + sor);
			return sor;
		}

		public JobbTextField(JobbTextArea o_jta) {
			super();
			jta = o_jta;
			addKeyListener(this);
		}

		/**
		 * Only Enter publishes the line; it stores the field text and wakes every thread waiting
		 * in xreadln.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() != KeyEvent.VK_ENTER) return;
			synchronized(monitor) {
				sor = this.getText();
				monitor.notifyAll();
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		/**
		 * Clears and unlocks the field, then waits until keyPressed notifies. An interrupt, as
		 * sent by destroy, becomes ThreadDeath, which unwinds the worker thread. The field is
		 * locked again before sor is returned.
		 */
		public String xreadln() {
			this.setEditable(true);
			this.setText("");
			synchronized(monitor) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					throw new ThreadDeath();
				}
			}
			setEditable(false);
			return sor;
		}
	}

	private static class JobbTextArea extends TextArea {
		protected int position2;
		/**
		 * True when the last printed string ended in a newline that was held back, so the area
		 * text never ends with a newline.
		 */
		protected boolean maradt;		// legyen-e \n mindjart?

		JobbTextArea() {
			maradt = false;
		}

		public int getCaretPosition2() {
			return position2;
		}

		public void kurzortIgazit() {			
			setCaretPosition2(position2);
		}

		/**
		 * Example: print("a\n") appends "a" and sets maradt; a following print("b") appends "\n"
		 * and then "b", giving "a\nb". The caret then moves to the end.
		 */
		public synchronized void print(String s) {
			if (maradt) { 
				append("\n"); 
				maradt = false;
			}
			if (s.endsWith("\n")) {
				append(s.substring(0, s.length() - 1));
				maradt = true;
			} else {
				append(s);
			}
			setCaretPosition2(getText().length());
		}

		public synchronized void println(String s) {
			print(s + "\n");		
		}

		/**
		 * position2 is stored even when setCaretPosition throws IllegalComponentStateException,
		 * for example before the area is shown, so kurzortIgazit can apply it again later.
		 */
		public void setCaretPosition2(int o_position2) {
			position2 = o_position2;
			try {
				super.setCaretPosition(o_position2);
			} catch (IllegalComponentStateException e) {
				// semmi sem tortenik;
			}
		}

	}

	/**
	 * The options come as one "/"-separated string, e.g. "nem/igen" becomes {"nem", "igen"}.
	 */
	public int ask(String izenet, String seq) {
		return ask(izenet, str_split('/', seq));
	}

	/**
	 * Prints the question and the numbered options, then reads lines until one matches an option
	 * text exactly or parses as an index in range; any other line beeps. Text matching is tried
	 * first, so with options {"nem", "igen"} both "igen" and "1" return 1, while "5" beeps and
	 * reads again.
	 */
	public int ask(String izenet, String seq[]) {
		ta.println(mostPlussz + " ?? " + izenet);
		ta.print(mostPlussz + " |: ");
		for (int i = 0; i < seq.length; ++i) {
			if (i != 0) ta.print(" | ");
			ta.print(i + "=" + seq[i]);
		}
		ta.println("");

		// After the search loop, i is the matching option's index or seq.length when none matched.
		int i, v;

		for (;;) {
			String sa = tf.xreadln();
			for (i = 0; i < seq.length; ++i) {
				if (sa.equals(seq[i])) {
					break;
				}
			}
			if (i < seq.length) { v = i; break; }
			try {
				v = Integer.parseInt(sa);
			} catch (NumberFormatException e) {
				v = -1;
			}
			if (v >= 0 && v < seq.length) { 
				break; 
			}
			Toolkit.getDefaultToolkit().beep();
		}

		ta.println(mostPlussz + " $$ " + seq[v]);

		return v;
	}

	/**
	 * Index 0 is the empty string, so pressing Enter on an empty field answers false, while "igen"
	 * or "1" answers true.
	 */
	private static final String[] ask_boolean_s = {"", "igen"};

	public boolean ask_boolean(String izenet) {
		return (ask(izenet, ask_boolean_s) != 0);
	}

	/**
	 * Both bounds are inclusive. With min 1 and max 3, "4" and "x" beep, and "2" returns 2.
	 */
	public int ask_int(String izenet, int  min, int max) {
		ta.println(mostPlussz + " ?? " + izenet);
		ta.println(
				mostPlussz + " " + min + "-" + max 
				+ " közötti egész számot várok.");

		String sa;
		int i;

		for (;;) {
			sa = tf.xreadln();
			try {
				i = Integer.parseInt(sa);
				if (i >= min && i <= max) break;
			} catch (NumberFormatException e) {
				// nem volt erdemi tartalma
			}
			Toolkit.getDefaultToolkit().beep();
		}
		ta.println(mostPlussz + " $$ " + Integer.toString(i));
		return i;
	}

	/**
	 * Any line, including an empty one, is accepted and echoed.
	 */
	public String ask_string(String izenet) {
		ta.println(mostPlussz + " ?? " + izenet);
		String sa = tf.xreadln();
		ta.println(mostPlussz + " $$ " + sa);
		return sa;
	}

	public void constructor() {
		// Skipping 2 frames drops honnanHivtak(int) and this method, so k[0] is the method that
		// called constructor() and k[1] is its caller.
		StackKeret[] k = honnanHivtak(2);
		// Ignores calls more than one level deeper than the last logged one. With AlapPlussz 5 and
		// prefix "++", a depth of 8 is logged with "+++", but a depth of 9 is dropped.
		if ((k.length - AlapPlussz) > mostPlussz.length() + 1) return; 
		mostPlussz = n_db_plussz(k.length-AlapPlussz);
		ta.println(mostPlussz + " +>" + k[0].toString2());
		if (k.length >= 2) {
			c.esemeny(k[1], k[0], SzekvenciaSor.T_KONSTRUKTOR);
		}
	}

	public void destroy() { 
		// The interrupt reaches a wait inside xreadln, which turns it into ThreadDeath.
		if (thread.isAlive()) thread.interrupt();
	}

	public void enter() {
		// Same depth rule as constructor, but the event is logged as a call.
		StackKeret[] k = honnanHivtak(2);
		if ((k.length - AlapPlussz) > mostPlussz.length() + 1) return; 
		mostPlussz = n_db_plussz(k.length-AlapPlussz); 
		ta.println(mostPlussz + " >>" + k[0].toString2());
		if (k.length >= 2) {
			c.esemeny(k[1], k[0], SzekvenciaSor.T_HIVAS);
		}
	}

	/**
	 * Called from here, the two skipped frames are honnanHivtak(int) and this method, so element 0
	 * is this method's caller.
	 */
	public static StackKeret[] honnanHivtak() {
		return honnanHivtak(2);
	}

	/**
	 * One parsed stack frame; sorszam stays 0 when the line number is absent or unparsable.
	 */
	public static class StackKeret {
		/**
		 * Replaces the method name when a '<' follows the class token; "a.B.<init>" first parses
		 * as class "a.B" with an empty method.
		 */
		public static final String CONSTRUCTOR = "<constructor>";
		protected String klassz;
		protected String metodus;
		protected String filenev;
		protected int sorszam;
		
		StackKeret(String o_klassz, String o_metodus) {
			klassz = o_klassz;
			metodus = o_metodus;
		}
	
		public String getFilenev() {
			return filenev;
		}
	
		public String getKlassz() {
			return klassz;
		}
	
		public String getMetodus() {
			return metodus;
		}
	
		public int getSorszam() {
			return sorszam;
		}
	
		public void setFilenev(String string) {
			filenev = string;
		}
	
		public void setMetodus(String string) {
			metodus = string;
		}
	
		public void setSorszam(int i) {
			sorszam = i;
		}
	
		/**
		 * Gives "klassz.metodus(filenev:sorszam)]"; toString2 gives "klassz.metodus
		 * [filenev:sorszam]".
		 */
		public String toString() {
			return (
					""
					+ klassz
					+ "."
					+ metodus
					+ "("
					+ filenev
					+ ":"
					+ sorszam
					+ ")]"
				);
		}
	
		public String toString2() {
			return (    
					klassz
					+ "."
					+ metodus  
					+ " ["
					+ filenev
					+ ":"
					+ sorszam
					+ "]"
				);
		}
	}

	/* A verem szoveges alakjabol kiszedi a hivasi kereteket, es az elso
	 * ihivas_mennyit darabot elhagyja. */
	public static StackKeret[] honnanHivtak(int ihivas_mennyit) {
		// The stack trace is captured by throwing and catching an exception and printing its trace
		// into a string.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		try {
			throw new Exception("");
		} catch (Exception e) {
			e.printStackTrace(pw);
		}

		String s = sw.toString();

		// Drops the exception's own header line; a trace without any newline yields null.
		if (s.startsWith("java.lang.Exception")) {
			int i = s.indexOf('\n');
			if (i == -1) return null;
			s = s.substring(i + 1);
		}

		// Delimiters are returned as tokens, so the state machine below sees '(', ':', ')' and
		// line breaks.
		StringTokenizer st = new StringTokenizer(s, " \t\n\r(),:<>", true);
		Vector v = new Vector();

		// UTOLSO_SOR waits for a class.method word at line start, KLASSZ follows that word,
		// FILENEV follows '(', SOR follows the file name, SORSZAM follows ':', and MINDEN_KESZ
		// ignores the rest of the line.
		final int STATUS_UTOLSO_SOR = 1;
		final int STATUS_KLASSZ = 4;
		final int STATUS_FILENEV = 2;
		final int STATUS_SOR = 5;
		final int STATUS_SORSZAM = 3;
		final int STATUS_MINDEN_KESZ = 6;

		int status = STATUS_UTOLSO_SOR;

		StackKeret k = null;

		while (st.hasMoreTokens()) {
			s = st.nextToken();
			char c = s.charAt(0);
			// Blanks are dropped; the other control characters from 8 to 13 count as a line break.
			if (c == ' ' || c == '\t' || c == '\b' || c == 0) continue;
			if (c >= 8 && c <= 13) c = 10;
			if (c == '\\') c = '/';
			// A line break saves a frame still being built and restarts parsing for the next line.
			if (c == 10) {
				if (k != null) {
					v.addElement(k);
					k = null;
				}
				status = STATUS_UTOLSO_SOR;
				continue;
			}
			boolean is_alpha = Character.isJavaIdentifierStart(c);
			// "at" and "from" are skipped. A dotless word such as "more" in "... 5 more", or
			// "Caused", ends parsing of that line.
			if (status == STATUS_UTOLSO_SOR && is_alpha) {
				if (s.equals("at") || s.equals("")
						|| s.equals("from")) continue;
				// The class is everything before the last dot: "a.b.C.run" gives class "a.b.C" and
				// method "run".
				int i = s.lastIndexOf('.');
				if (i == -1) {
					/* nincs pont a szoban: a sor maradekat kihagyjuk */
					status = STATUS_MINDEN_KESZ;
					continue;
				} else {
					status = STATUS_KLASSZ;
					k = new StackKeret(
							/*klassz=*/s.substring (0, i),
							/*metodus=*/s.substring (i + 1)
						);
					continue;
				}
			} else if (status == STATUS_KLASSZ && c == '<') {
				k.setMetodus(StackKeret.CONSTRUCTOR);
			} else if (status == STATUS_KLASSZ && c == '(') {
				status = STATUS_FILENEV;
				continue;
			} else if (status == STATUS_FILENEV 
					&& (is_alpha || c == '/')) {
				// A "(Compiled Code)" location discards the whole frame.
				if (s.equals("Compiled")) { 
					k = null;
					status = STATUS_MINDEN_KESZ;
					continue;
				}
				status = STATUS_SOR;
				k.setFilenev(s);
				continue;
			} else if (status == STATUS_SOR && (c == ')' || c == ',')) {
				status = STATUS_MINDEN_KESZ;
				v.addElement(k);
				k = null;
				continue;
			} else if (status == STATUS_SOR && c == ':') {
				status = STATUS_SORSZAM;
				continue;
			} else if (status == STATUS_SORSZAM && Character.isDigit(c)) {
				status = STATUS_MINDEN_KESZ;
				int i = 0;
				try {
					i = Integer.parseInt(s);
				} catch (NumberFormatException e2) {
				}
				k.setSorszam(i);
				v.addElement(k);
				k = null;
			}
		}

		int i;
		// Frames up to and including one whose class is java.lang.Exception are discarded; if no
		// such frame exists, v is kept whole.
		for (i = 0; i < v.size(); ++i) {
			StackKeret k2 = (StackKeret)v.elementAt(i);
			if (k2.getKlassz().equals("java.lang.Exception")) break;
		}

		if (i != v.size()) {
			Vector v2 = new Vector();
			for (++i; i < v.size(); ++i) {
				v2.addElement(v.elementAt(i));
			}
			v = v2;
		}

		// Returns null when there are no more than ihivas_mennyit frames.
		if (v.size() <= ihivas_mennyit) return null;

		// The result stays innermost first: ka[0] is the frame ihivas_mennyit places after the
		// first parsed one.
		StackKeret[] ka = new StackKeret[v.size() - ihivas_mennyit];

		for (i = 0; i < ka.length; ++i) {
			ka[i] = (StackKeret)v.elementAt(i + ihivas_mennyit);
		}

		return ka;
	}

	Thread thread;
	protected SzekvenciaCanvas c;
	private JobbTextField tf;
	JobbTextArea ta;

	/**
	 * Set once in run to run's own depth plus one; subtracting it from a frame count gives the
	 * logged depth.
	 */
	private int AlapPlussz;

	/**
	 * Lays out three stacked rows: the canvas with weight 2, the text area with weight 1 and the
	 * field with weight 0, so the canvas gets two thirds of any extra height.
	 */
	public void init () {
		skel = this;

		setSize(620, 440);

		initFont2();

		int width = getPreferredSize().width;

		setLayout(new GridBagLayout());

		GridBagConstraints bc = new GridBagConstraints();
		bc.gridx = 0; bc.gridy = 0;
		bc.gridwidth = 1; bc.gridheight = 1;
		bc.weighty = 2;
		bc.weightx = 1; 
		bc.fill = GridBagConstraints.BOTH;
		bc.anchor = GridBagConstraints.NORTH;

		// An existing canvas is kept; only a missing one is created.
		if (c == null) {
			c = new SzekvenciaCanvas();
			c.setBackground(Color.red);
		}

		c.setFont2(font2);

		ta = new JobbTextArea();
		ta.setColumns(1);
		ta.setRows(1);
		ta.setBackground(Color.pink);
		ta.setFont(font2);
		// Focus landing on the read-only area is passed on, so keystrokes reach the input field.
		ta.addFocusListener(
				new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						ta.transferFocus();
					}
				}
				);
		ta.setEditable(false);
		ta.setText("");
		ta.setCaretPosition2(Integer.MAX_VALUE);

		tf = new JobbTextField(ta);		

		add(c, bc);
		bc.weighty = 1;
		bc.gridy = 1;
		add(ta, bc);
		bc.weighty = 0;
		bc.gridy = 2;
		add(tf, bc);
	
		// Created here but started only in start.
		thread = new Thread(this);
	}

	public void initFont2() {		
		if (font2 == null) {
			font2 = new Font("sansserif", Font.PLAIN, 12);
		}
	}

	/**
	 * The depth test has no +1, and the new prefix is one shorter than the depth. With prefix
	 * "+++" at the same depth, the new prefix is "++", and "++" + "+ <<" lines up with the
	 * matching "+++ >>" line.
	 */
	public void leave() {
		StackKeret[] k = honnanHivtak(2);
		if ((k.length - AlapPlussz) > mostPlussz.length()) return;
		mostPlussz = n_db_plussz(k.length-AlapPlussz-1);
		ta.println(mostPlussz + "+ <<" + k[0].toString2());
		if (k.length >= 2) {
			c.esemeny(k[1], k[0], SzekvenciaSor.T_VISSZATERES);
		}
	}

	/**
	 * Example: n_db_plussz(3) returns "+++".
	 */
	public static String n_db_plussz(int t) {
		if (t <= sok_plussz.length())
			return sok_plussz.substring(0, t);
		return sok_plussz + n_db_plussz(t - sok_plussz.length());
	}

	public void println_plussz(String s) {
		ta.println(mostPlussz + s);
	}

	public void run() {
		ta.println("Ez a Kincskeresõ Kisgömböc szkeletonja.");
		ta.println(
				"Felül látható a szekvenciadiagram, középen (itt) párbeszéd-mezõ, alulra pedig a válaszokat lehet írni."
		);
		ta.println(
				"A választ a `??'"
				+	" megjelenése után kell beírni, majd Enter-t kell ütni."
		);
		ta.println(
				"A szkeletonból az ablak bezárásával lehet kilépni."
		);

		// With this base, enter called directly from skel_main gets the prefix "+", and one call
		// level deeper gets "++".
		AlapPlussz = honnanHivtak(2).length + 1;
		mostPlussz = "";

		tf.requestFocus();

		skel_main();

		tf.setText("");
		ta.println("A szkeleton futása véget ért,"
				+" a programból ki lehet lépni");
		return;
	}

	/**
	 * Runs on the worker thread between the intro and closing messages; nothing happens here.
	 */
	public void skel_main() {
	}

	public void start() {
		// The isAlive check keeps start from starting a running thread a second time.
		if (!thread.isAlive())
			thread.start();
	}

	public void stop() {
		/* semmi sem tortenik */
	}

	/**
	 * Two passes: the first counts separators to size the array, the second cuts. With '/', "a//b"
	 * gives {"a", "", "b"}, and a string without separators gives itself as the only element.
	 */
	public static String[] str_split(char sep, String s) {
		int i = 0, j = 0, k = 0;

		for (;;) {
			i = s.indexOf(sep, j);
			if (i == -1) break;
			j = i + 1;
			++k;
		}

		String[] sa = new String[k+1];
		i = j = k = 0;
		for (;;) {
			i = s.indexOf(sep, j);
			if (i == -1) break;
			sa[k++] = s.substring(j, i);
			j = i + 1;
		}
		sa[k] = s.substring(j);

		return sa;
	}


	/**
	 * One column's header, shared by every row copy of that column: van is the instance count, fut
	 * the open call count, and x the lifeline's center.
	 */
	public static class SzekvenciaFejlec {
		public String klassz;
		public String klassz_kiir;
		public int idx;
		public int x;
		public int van;
		public int fut;
	}


	/**
	 * A column's state within one row: volt and futott hold the state at the top of the row, van
	 * and fut the state after the row's event.
	 */
	public static class SzekvenciaBejegyzes {
		public static final int TAVOLSAG = 69;
		public static final int SORTAV = 30;

		private SzekvenciaFejlec fejlec;
		private int van;
		private int volt;
		private int fut;
		private int futott;
		private boolean aktiv; 

		/**
		 * Shares the header and takes the source row's current counts as both the previous and the
		 * current values.
		 */
		public SzekvenciaBejegyzes(SzekvenciaBejegyzes c) {
			fejlec = c.fejlec;
			volt = van = c.van;
			fut = futott = c.fut;
			aktiv = c.aktiv;
		}

		public SzekvenciaBejegyzes(String o_klassz, String o_klassz_kiir, int o_idx) {
			fejlec = new SzekvenciaFejlec();
			fejlec.klassz = o_klassz;
			fejlec.klassz_kiir = o_klassz_kiir;
			fejlec.idx = o_idx;
			// Centers columns 69 pixels apart: column 0 at 34, column 2 at 172.
			fejlec.x = TAVOLSAG / 2 + TAVOLSAG * o_idx;
			volt = van = fejlec.van = 0;
			futott = fut = fejlec.fut = 0;
			aktiv = false;
		}

		/**
		 * Changes the shared header count and records the result in this row.
		 */
		public int addFut(int delta) {
			return fut = (fejlec.fut += delta);
		}

		public int addVan(int delta) {
			return van = (fejlec.van += delta);
		}

		public void fejlec_kirajzol(SzekvenciaCanvas c, int o_y) {
			c.drawStringKeret(	"" + fejlec.klassz_kiir + "*" + van, fejlec.x, o_y);
		}

		public int getX() {
			return fejlec.x;
		}

		public boolean isKlassz(String s) {
			return fejlec.klassz.equals(s);
		}

		/**
		 * The upper four fifths of the row follow futott and the lower fifth follows fut. A thin
		 * line means no open call and a 3-pixel bar means an open call; with SORTAV 30 the split
		 * falls between y-7 and y-6.
		 */
		public void kirajzol(SzekvenciaCanvas c, int o_y) {
			Graphics g = c.getGraphics2();
			g.setColor(Color.cyan);
			if (futott < 1) {
				g.drawLine(fejlec.x, o_y - SORTAV + 1, fejlec.x, o_y - SORTAV / 5 - 1);
			} else {
				g.fillRect(fejlec.x - 1, o_y - SORTAV + 1, 3, SORTAV - SORTAV / 5 - 1);				 
			}
			if (fut < 1) {
				g.drawLine(fejlec.x, o_y - SORTAV / 5, fejlec.x, o_y);
			} else {
				g.fillRect(fejlec.x - 1, o_y - SORTAV / 5, 3, SORTAV / 5 + 1);
			}
		}

		public boolean setAktiv(boolean o_aktiv) {
			return aktiv = o_aktiv;
		}

		public int setFut(int o_fut) {
			fut = fejlec.fut = o_fut;
			return fut;
		}

		public int setVan(int o_van) {
			van = fejlec.van = o_van;
			return van;
		}
	}

	public static class SzekvenciaSor {

		private SzekvenciaBejegyzes[] bejegyzesek;
		private int aktiv_idx;
		private int aktiv_volt_idx;
		private int mindenes_idx;

		public static final int T_SEMMI = 0;
		public static final int T_HIVAS = 1;
		public static final int T_VISSZATERES = 2;
		public static final int T_KONSTRUKTOR = 3;
		private int tipus;
		private String metodus;
		private int honnan_idx;
		private int hova_idx;

		/**
		 * mindenes_idx is the column used for classes with no column of their own; its run count
		 * starts at 1, so its lifeline begins active.
		 */
		public SzekvenciaSor(SzekvenciaBejegyzes[] o_bejegyzesek, 
				int o_mindenes_idx) {
			bejegyzesek = o_bejegyzesek;
			mindenes_idx = o_mindenes_idx;
			aktiv_idx = aktiv_volt_idx = o_mindenes_idx;
			tipus = T_SEMMI;
			bejegyzesek[o_mindenes_idx].addFut(1);
		}

		/**
		 * Deep copies the entries and resets tipus, so each row holds exactly one event.
		 */
		public SzekvenciaSor(SzekvenciaSor c) {	
			bejegyzesek = new SzekvenciaBejegyzes[c.bejegyzesek.length];
			for (int i = 0; i < bejegyzesek.length; ++i) {
				bejegyzesek[i] = new SzekvenciaBejegyzes(c.bejegyzesek[i]);
			}
			aktiv_idx = aktiv_volt_idx = c.aktiv_idx;
			mindenes_idx = c.mindenes_idx;
			tipus = T_SEMMI;
		}

		/**
		 * A second event on the same row throws MarHivtakError. A call adds one run, a constructor
		 * also adds one instance, and a return removes one run, all on the callee's column.
		 */
		public void esemeny(StackKeret honnan, StackKeret hova, int o_tipus) {
			if (tipus != T_SEMMI) throw new MarHivtakError();
			tipus = o_tipus;
			metodus = hova.getMetodus();
			honnan_idx = klassz_keres_mindenes(honnan.getKlassz());
			hova_idx = klassz_keres_mindenes(hova.getKlassz());
			if (o_tipus == T_HIVAS) {
				bejegyzesek[hova_idx].addFut(1);
			} else if (o_tipus == T_KONSTRUKTOR) {
				bejegyzesek[hova_idx].addVan(+1);
				bejegyzesek[hova_idx].addFut(+1);
			} else if (o_tipus == T_VISSZATERES) {
				bejegyzesek[hova_idx].addFut(-1);
			} else {
				throw new HibasTipusError();
			}
			setAktiv(hova_idx);
		}

		public void fejlec_kirajzol(SzekvenciaCanvas c, int o_y) {
			int i;
			for (i = 0; i < bejegyzesek.length; ++i)
				bejegyzesek[i].fejlec_kirajzol(c, o_y);
		}

		/**
		 * Arrows are drawn 7 pixels above the row's bottom; a return arrow points from the callee
		 * back to the caller.
		 */
		public void kirajzol(SzekvenciaCanvas c, int o_y) {
			int i;
			for (i = 0; i < bejegyzesek.length; ++i) {
				bejegyzesek[i].kirajzol(c, o_y);
			}
			if (tipus == T_HIVAS) {
				c.drawStringNyil(metodus, 
						bejegyzesek[honnan_idx].getX(), 
						o_y - SzekvenciaBejegyzes.SORTAV / 5 - 1, 
						bejegyzesek[hova_idx].getX());
			} else if (tipus == T_KONSTRUKTOR) {
				c.drawStringNyil("",    
						bejegyzesek[honnan_idx].getX(), 
						o_y - SzekvenciaBejegyzes.SORTAV / 5 - 1, 
						bejegyzesek[hova_idx].getX());
			} else if (tipus == T_VISSZATERES) {
				c.drawStringNyil("<vissza>", 
						bejegyzesek[hova_idx].getX(), 
						o_y - SzekvenciaBejegyzes.SORTAV / 5 - 1, 
						bejegyzesek[honnan_idx].getX()
				);		
			}
		}

		private int klassz_keres(String s) {
			int i;
			// Searches from the end, so a later column with the same class name wins.
			for (i = bejegyzesek.length - 1; i >= 0; --i) {
				if (bejegyzesek[i].isKlassz(s)) return i;
			}
			return -1;
		}

		/**
		 * Keeps only the part after the last '$', so "Outer$Inner" matches a column named "Inner";
		 * unknown classes map to the catch-all column.
		 */
		private int klassz_keres_mindenes(String s) {
			int i = s.lastIndexOf('$');
			if ( i != -1 ) s = s.substring(i + 1);
			i = klassz_keres(s);
			return ( (i != -1) ? i : mindenes_idx);
		}

		private void setAktiv(int o_aktiv_idx) {
			if (aktiv_idx >= 0) {
				bejegyzesek[aktiv_idx].setAktiv(false);
			}
			bejegyzesek[o_aktiv_idx].setAktiv(true);
			aktiv_idx = o_aktiv_idx;
		}

		public static class MarHivtakError extends Error {
			public MarHivtakError() {
			}
		}

		public static class HibasTipusError extends Error {
			public HibasTipusError() {
			}
		}
	}

	/**
	 * The drawing helpers use g and fm, which are set only in paint, so they work only after the
	 * first paint.
	 */
	public static class SzekvenciaCanvas extends OkosAWT.OkosCanvas {

		private FontMetrics fm;
		private Graphics g;
		protected SzekvenciaSor[] sorok;
		protected int utso;

		public SzekvenciaCanvas() {
			super();
			font2 = new Font("sansserif", Font.PLAIN, 12);
			setBackground(new Color(255, 240, 208));
		}

		/**
		 * Centers the text on x with its baseline at y minus the descent, draws a white box and a
		 * blue frame, and puts a one-pixel dot just below y.
		 */
		public void drawStringKeret(String s, int x, int y) {
			int ww = fm.stringWidth(s);
			int fa = fm.getAscent();
			int ld = fm.getDescent();
			g.setColor(Color.white);
			g.fillRect(x - ww/2 - 1, y - fa - ld + 1,
					ww + 2, fa + ld - 1);
			g.setColor(Color.black);
			g.drawString(s, x - ww/2, y - ld);
			g.setColor(Color.blue);
			g.drawRect(x - ww/2 - 2, y - fa - ld - 1,
					ww + 4, fa + ld + 1);
			g.drawLine(x, y + 1, x, y + 1);
		}

		public void drawStringKozep(String s, int x, int y) {
			int ww = fm.stringWidth(s);
			g.drawString(s, x - ww/2, y);
		}

		/**
		 * A self call is drawn as a loop to the right of the lifeline, with the label at honnan+5.
		 * Otherwise the label is centered between the ends: from 34 to 172 with width 40, x =
		 * (34+172-40)/2 = 83.
		 */
		public void drawStringNyil(String s, int honnan, int y, int hova) {
			int ww = fm.stringWidth(s), x;
			g.setColor(Color.red);
			if (honnan == hova) {
				x = honnan + 5;
				y -= 5;
				g.drawLine(honnan, y, x + ww / 2, y);
				g.drawLine(honnan, y + 5, x + ww / 2, y + 5);
				g.drawLine(x + ww / 2, y, x + ww / 2, y + 5);
				g.drawLine(hova + 3, y + 5 + 3, hova, y + 5);
				g.drawLine(hova + 3, y + 5 - 3, hova, y + 5);
			} else {
				x = (honnan + hova - ww) / 2;
				g.drawLine(honnan, y, hova, y);
				if (hova > honnan) {
					g.drawLine(hova - 3, y - 3, hova, y);
					g.drawLine(hova - 3, y + 3, hova, y);
				} else {
					g.drawLine(hova + 3, y - 3, hova, y);
					g.drawLine(hova + 3, y + 3, hova, y);
				}
			}
			g.drawString(s, x, y - 2);
		}

		/**
		 * Synchronized with paint, so a row is never added while the rows are being drawn.
		 */
		public synchronized void esemeny(StackKeret honnan, StackKeret hova, int tipus) {
			ujsor();
			sorok[utso-1].esemeny(honnan, hova, tipus);
			repaint();
		}

		public Graphics getGraphics2() {
			return g;
		}

		/**
		 * Rows fitting under the 18-pixel header, at least 2: a height of 440 gives (440-18)/30 =
		 * 14. The array only grows, and it keeps the first utso rows.
		 */
		public int hanySorFerKi() {
			int v = ((getSize().height - 3*6) / SzekvenciaBejegyzes.SORTAV);
			if (v < 2) v = 2;
			if (sorok == null || v > sorok.length) {
				SzekvenciaSor[] ujsorok = new SzekvenciaSor[v];
				if (sorok != null) {
					int i;
					for (i = 0; i < utso; ++i) ujsorok[i] = sorok[i];
				}
				sorok = ujsorok;
			}
			return v;
		}

		/**
		 * The header uses the newest row's instance counts. Then the last utolso_o rows are drawn
		 * downward, each 30 pixels lower than the one before.
		 */
		public synchronized void paint(Graphics og) {
			int utolso_o = hanySorFerKi();
			g = og;

			g.setFont(font2);
			fm = g.getFontMetrics();

			int elso_o = 3 * 6;
			sorok[utso - 1].fejlec_kirajzol(this, elso_o); 

			int y = elso_o;
			int i;
			for (i = utso - utolso_o; i < utso; ++i) {
				if (i >= 0) {
					y += SzekvenciaBejegyzes.SORTAV;
					sorok[i].kirajzol(this, y);
				}
			}
		}

		/**
		 * When the window is full, the oldest row is dropped. With v 14 and utso 14, rows 1 to 13
		 * move to 0 to 12 and utso becomes 13. The new row copies sorok[utso - 1], so at least one
		 * row must already exist.
		 */
		public void ujsor() {
			int v = hanySorFerKi();
			if (utso >= v) {
				System.arraycopy(sorok, utso - v + 1, sorok, 0, v - 1);
				utso = v - 1; 
			}
			sorok[utso] = new SzekvenciaSor(sorok[utso - 1]);
			++utso;
		}
	}
}
