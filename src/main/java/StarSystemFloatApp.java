import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Random;

/**
 * <p><b>Name:</b> Java Window Floater</p>
 *
 */
public class StarSystemFloatApp extends Frame implements Runnable {

	/**
	 * Constant indicating <i>stars</i>' max speed.
	 */
	private final static float MAX_STAR_SPEED=4;

	/**
					Anzahl der Sterne.
				*/
	private int starCount; 
	/**
	 * Zufallsgenerator.
	 */
	private static Random r;

	/**
	 * Imagesize 400X400
	 */
	private static final int W = 400, H = 400;
	/**
	 * ScreenWidth, ScreenHeight.
	 */
	private int sW, sH;
	/**
	 * Farbmodell.
	 */
	private IndexColorModel colorModel;
	/**
	 * Pixel-Array.
	 */
	private byte[] pixel;
	/**
	 * ImageSource.
	 */
	private MemoryImageSource miSource;
	/**
	 * Offscreen-Image.
	 */
	private Image offscreenImage;
	/**
	 * Grössen-, Positions- & Geschwindigkeitsvariablen unserer Partikel
	 * -- 5 verschiedene Arrays, die halt immer den 
	 * selben Index jeweils aufteilen.
	 */
	private float size[], px[], py[], sx[], sy[];

	/**
	 * Scratch variables shared by the calculations.
	 */
	private float dx,dy,deltaSq,buf;

	/**
	 * Timestamp of loop's beginning.
	 */
	private long loopCountBeginning=0;

	/**
	 * Offscreen-Buffer.
	 */
	private Image offscreenBuffer;
	/**
	 * Offscreen-Buffer-Graphics.
	 */
	private Graphics offscreenG;
	
	/**
	 * Print position.
	 */
	private int ppX;
	private int ppY;
	
	/**
	 * Font print position
	 */
	private static final int fpX=-200;
	private static final int fpY=11;

	private Font font=new Font("Helvetica", Font.BOLD, 40);
	
	/**
	 * Constructs <code>StarSystemFloatApp</code>.
	 */
	public StarSystemFloatApp() {
		// An undecorated Frame, unlike an owned Window, takes the keyboard focus when it shows.
		setUndecorated(true);

		// A fixed seed makes every run show the same sequence of star systems and palettes.
		r=new Random(994501485670L);

		// die Farben setzen
		setBackground(Color.black);
		setForeground(Color.orange);
		Dimension size = getToolkit().getScreenSize();
		sW=size.width;
		sH=size.height;
		setBounds(0,0,sW,sH);
		ppX=(sW-W)/2;
		ppY=(sH-H)/2;
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		setVisible(true);
		toFront();
		requestFocus();

		// init() must run before the first frame since run() uses the arrays, palette and image
		// source it builds.
		init();
		
		offscreenBuffer = createImage(W,H);
		offscreenG = offscreenBuffer.getGraphics();
		offscreenG.setColor(Color.orange);
		offscreenG.setFont(font);

		// den Thread starten
		new Thread(this).start();
	}
	
	/**
	 * Launches <i>StarSystemFloatApp</i>.
	 */
	public final static void main(String[] args) {
		new StarSystemFloatApp();
	}

	/**
	 * Initializes variables, objects etc.
	 */
	private final void init() {
		// zwischen 2 und 7 Sterne
		starCount=((int)(r.nextDouble()*6)+2);
		size=new float[starCount];
		px=new float[starCount];
		py=new float[starCount];
		sx=new float[starCount];
		sy=new float[starCount];
		
		initStars();
		initImage();
	}

	/**
	 * Restrict <param>array</param> on element <param>arrayIndex</param> to lie
	 * between min. & max. specified by <param>min</param> <= <param>max</param>.
	 * If new value exceeds limits the corresponding direction value will be negated. 
	 * @param array Float array with values to be restricted.
	 * @param dirArray Float array with directions corresponding to <param>array</param>.
	 * @param arrayIndex Index used by <param>array</param> and <param>dirArray</param>.
	 * @param min Minimum for <param>array[arrayIndex]</param> value.
	 * @param max Maximum for <param>array[arrayIndex]</param> value.
	 * @see increaseTValue()
	 */
	private final void ensureRange(float array[], float dirArray[], int arrayIndex, float min, float max) {
		if (array[arrayIndex] < min) {
			array[arrayIndex]=min;
			dirArray[arrayIndex]*=-1;
		} else if (array[arrayIndex] > max) {
			array[arrayIndex]=max;
			dirArray[arrayIndex]*=-1;
		}
	}

	/**
	 * run() - Thread-Main-Routine
	 *
	 */
	public final void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		loopCountBeginning=System.currentTimeMillis();
		long loopCount=0;
		float factor=1;

		//
		//*** loop-head ***
		//
		while (System.currentTimeMillis()-loopCountBeginning<90000L) {
			//
			// core loop
			//
			loopCount+=(factor*=1.002);
			if (loopCount>60) {
				loopCount-=60;
				// init() creates new arrays, a new palette and a new image source; the old
				// offscreenImage is only replaced, not flushed.
				init();
			}

			increaseTValue();
			renderOffscreenImg();
			miSource.newPixels();

			offscreenG.drawImage(offscreenImage, 0, 0, this);
			offscreenG.drawString("©oded 2001 by somecoder of somegroup - it's Java", fpX, fpY);
			
			repaint();

			//
			// *** loop-end ***
			//
		}

		System.exit(0);
	}

	/**
	 * Set the pixel to (x|y) to value.
	 * 
	 * @param x
	 * @param y
	 * @param value
	 */
	private final void setPixel(int x, int y, int value) {
		// Row-major index with stride W; x and y must lie in 0..W-1 and 0..H-1.
		pixel[x+(y*W)]=(byte)value;
	}

	/**
	 * initImage - sets up color model, pixel buffer and image source.
	 */
	private final void initImage() {

		// initializes the color model
		initColorModel();

		pixel=new byte[W*H];

		// erzeugen des Overlay
		miSource=new MemoryImageSource(W,H,colorModel,pixel,0,W);
		miSource.setAnimated(true);

		// erzeugen des Overlays
		offscreenImage=createImage(miSource);
	}


	/**
	 * Any key press ends the animation loop.
	 */
	public void processKeyEvent(KeyEvent event) {
		// Only takes effect because the constructor enables key events.
		loopCountBeginning=0;
	}
	
	/**
	 * This way a call to the method <method>paint</method>
	 * is avoided which would cause occasional flickers.
	 */
	public final void update(Graphics g) {
		if (offscreenBuffer != null) {
			g.drawImage(offscreenBuffer,ppX,ppY,null);
		}

		g.setFont(font);
		g.drawString("©oded 2001 by somecoder of somegroup - it's Java", ppX+fpX, ppY+fpY);
	}

	// the heart of it all
	private final void increaseTValue() {
		for(int i=0;i<starCount;i++) {
			px[i]+=sx[i];
			py[i]+=sy[i];
			ensureRange(px,sx,i,0,W);
			ensureRange(py,sy,i,0,H);

			for(int j=0;j<starCount;j++) {
				if(i!=j) {
					dx=px[i]-px[j];
					dy=py[i]-py[j];
					deltaSq=(dx*dx)+(dy*dy);
					// Stars on the same spot have no direction between them and would divide by
					// zero, so they don't act on each other.
					if(deltaSq==0) continue;
					// Star sizes may be negative, so the sign of size decides whether star i is
					// pushed away from or pulled toward star j.
					buf=size[i]/20/deltaSq;
					sx[i]+=buf*dx;
					sy[i]+=buf*dy;
				}
			}
			// Damping by 0.5% per step keeps speeds from growing without bound after repeated
			// attraction.
			sx[i]*=0.995F;
			sy[i]*=0.995F;
		}
	}

	/**
	 * Calculates light intensity for position (<param>atX</param>|<param>atY</param>)
	 * @param atX
	 * @param atY
	 */
	private final void calculateLightIntensity(float atX, float atY) {
		buf=0;

		for(int i=0;i<starCount;i++){
			dx=px[i]-atX;
			dy=py[i]-atY;
			deltaSq=(dx*dx)+(dy*dy);
			// A pixel exactly on a star would divide by zero, so it is set to full intensity and
			// the remaining stars are skipped.
			if(deltaSq==0)	{
				buf=1;
				return;
			} else {
				buf+=size[i]/deltaSq;
			}
		}

		// Sums in (1,2] fold back down as 2-buf and larger sums go to 0, so light fades to dark
		// again near a strong positive star and draws rings instead of saturating.
		if(buf>1)		{
			if(buf<=2)  buf=2-buf;
			else buf=0;
		} else if(buf<-1)		{
			// Negative sums in [-2,-1) become -1-buf, which lies in (-1,0]; anything below -2
			// becomes 1.
			if(buf>=-2) buf=-1-buf;
			else buf=1;
		}
	}
	/**
	 * Renders the image.
	 */
	private final void renderOffscreenImg() 
	{
		for(int x=0; x<W; x++) {
			for(int y=0; y<H; y++) {
				// Lichtintensität am Punkt berechnen
				calculateLightIntensity(x,y);
				// buf*255 is cast to a byte, so negative intensities wrap into the upper half of
				// the 256-entry palette.
				setPixel(x,y,(int)(buf*255));
			}
		}
	}

	/**
	 * initColorModel()
	 */
	private void initColorModel() {
		byte red[]=new byte[256];
		byte green[]=new byte[256];
		byte blue[]=new byte[256];

		int r1=0;
		int g1=0;
		int b1=0;
		// One colour channel, picked at random, stays 0 at the palette midpoint; the others get a
		// random level biased toward bright values by 1-n*n.
		int darkChannel=(int)(r.nextDouble()*3);
		if(darkChannel!=0) {
			double n=r.nextDouble();
			r1=(int)((1-n*n)*256);
		}
		if(darkChannel!=1) {
			double n=r.nextDouble();
			g1=(int)((1-n*n)*256);
		}
		if(darkChannel!=2) {
			double n=r.nextDouble();
			b1=(int)((1-n*n)*256);
		}

		// Indices 0..127 ramp from black to (r1,g1,b1), indices 128..255 ramp from there to white.
		for(int i=0;i<128;i++) {
			red[i]	   =(byte) fade(    0,   r1,2*i);
			green[i]   =(byte) fade(    0,   g1,2*i);
			blue[i]	   =(byte) fade(    0,   b1,2*i);
			red[128+i]   =(byte) fade( r1,  255,2*i);
			green[128+i] =(byte) fade( g1,  255,2*i);
			blue[128+i]  =(byte) fade( b1,  255,2*i);
		}
		colorModel=new IndexColorModel(8,256,red,green,blue);
	}

	/**
	 * Calculates color step
	 * @param a Starting step
	 * @param b End step
	 * @param s Position between a and b, from 0 to 255
	 * 
	 * @return Color step
	 */
	public final static double fade(int a,int b,int s) {
		// Integer arithmetic truncates before the result widens to double, so the result is a
		// whole number; e.g. fade(0,200,128) is 25600/255 = 100.
		return a+(b-a)*s/255;
	}



	/**
	 * initStars()
	 */
	private void initStars()	{
		float small=3;
		// For 400x400 this gives big = 3 + 400/60, about 9.67.
		float big=small+(float)Math.sqrt(W*H)/60;
		for(int i=0;i<starCount;i++)
		{
			size[i]=getRandom(small,big);     // Grösse des Planeten
			// Positions use the radius before it is turned into mass, keeping stars away from the
			// image edges.
			px[i]=getRandom(size[i],W-(2*size[i]));  // X-Position
			py[i]=getRandom(size[i],H-(2*size[i]));  // Y-Position
			// After positions are chosen, size is reused as mass: radius squared times 20, so a
			// radius of 5 gives 500.
			size[i]=size[i]*size[i]*20;			   // Masse des Planeten
			if(r.nextDouble()<0.5) size[i]=-size[i];

			sx[i]=getRandom(-MAX_STAR_SPEED,MAX_STAR_SPEED);  // Geschwindigkeit in X-Richtung
			sy[i]=getRandom(-MAX_STAR_SPEED,MAX_STAR_SPEED);  // Geschwindigkeit in Y-Richtung
		}
	}
	/**
	 * Get some random between min and max.
	 */
  public final static float getRandom(float min,float max) {
  	return (min+(float)(r.nextDouble()*(max-min)));
  }
}
