import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
//A frame animator is an object that is used to animate sprites.
//A frame animator maintains a sequence index, a frame index,
//a sprite type, and a list of frame sequences.
//Each frame sequence lists the frame indices of images that creates
//the animation. Negative entries are not drawn; entries between -1 and -49
//make the animator jump to frame (-entry - 1) of the sequence.
//


public class FrameAnimator {

	
  /**
   * The width of the animator in pixels, used for overlap tests.
   */
  final int width;
	
  /**
   * Index of the current animation frame sequence.
   */
  int sequence = 0;

  
	/**
	 * Index of the current image draw frame.
	 */
	int phase = 0;
	
	
	/**
	 * The image set currently used when the animator is animating.
	 */
	int imageSet = 0;
	
	
	/**
	 * The list of animation frame sequences.
	 */
	int[][] frames = null;
	
	
	/**
	 * Index of the current animation frame.
	 */
	int frame = 0;
	
	
	/**
	 * The sprite type, which also picks its image set.
	 */
	int type = 0;
	
	
	/**
	 * The x and y offset of the animator.
	 */
	int[] offset = null;
		
	
	/**
	 * The origin of the animator.
	 */
	int originX = 0;
	int originY = 0;
	
	
	
	/**
	 * Flag indicating whether the animator is stopped.
	 */
	boolean stopped = false;
	
	
	/**
	 * Flag indicating whether the animator loops the animation frame sequences.
	 */
	boolean looping = false;
	
	/**
	 * Flag indicating whether the animator advances and draws frames.
	 */
	boolean running = true;

	/**
	 * Class constructor specifying the width of the animator, the sprite type,
	 * and the animation frame sequences.
	 * 
	 * @param width
	 * @param type
	 * @param frameArrangement
	 */
	public FrameAnimator(int width,
											 int type,
											 int[][] frameArrangement) {

		super();
		
		this.width = width;

		setType(type);

		setFrames(frameArrangement);

	}//end FrameAnimator(int, int, int[][]).
	
	////////////////////////////////
	
	
	public int getSequence() {
		return sequence;
	}


	public int getPhase() {
		return phase;
	}

	public int getFrame() {
		return frame;
	}


	public int getFrameCount(int sequence) {
		return frames[sequence].length;
	}


	public int getType() {
		return type;
	}
	
	
	public int peekNextFrame ()
	{
		// Returns the raw entry, which may be a negative jump or skip marker.
		return frames[sequence][(frame + 1) % frames[sequence].length];
	}
	
	
	public int getImageSet() {
		return imageSet;
	}
	
	
	public int[] getOffset() {
		return offset;
	}
	
	
	public int getOriginX() {
		return originX;
	}
	
	
	public int getOriginY() {
		return originY;
	}
	
	
	public void configure (int[] offset,
												 int phase,
												 int sequence) {
		setOriginX(offset[0]);
		setOriginY(offset[1]);
		setPhase(phase);
		setSequence(sequence);
		// Only the origin comes from the given array; the stored offset starts again at (-1, -1).
		this.offset = new int[] {
				-1,
				-1
		};
		setStopped(false);
		setLooping(false);
	}
	
	
	public boolean isLooping() {
		return looping;
	}
	
	
	public boolean isRunning() {
		return running;
	}
	
	
	public boolean isStopped() {
		return stopped;
	}
	
	
	public void translateX (int dx) {
		originX += dx;
	}
	
	
	public void translateY (int dy) {
		originY += dy;
	}
	
	
	/**
	 * Landing on -6 moves to frame 5, and the target entry is not checked again. An entry of -50
	 * or below is no jump and is skipped by draw. An empty sequence makes the modulo throw.
	 */
	public void advance ()
	{
		if (running)
		{
			frame = (frame + 1) % frames[sequence].length;
			// Entries between -1 and -49 are jumps to another frame of the sequence
			if (frames[sequence][frame] < 0 &&
					frames[sequence][frame] > -50)
			{
				setFrame(-frames[sequence][frame] - 1);
			}
			else
			{
				setFrame(frame);
			}
		}
	}

	public void draw (Graphics g,
										Image[][] imageSet,
										int x,
										int y) {
		if (g == null) {
			throw new NullPointerException();
		}
		
		if (running) {
			// Any entry below zero, jump or -50 alike, draws nothing.
			if (frames[sequence][frame] < 0) {
				return;
			}
			// Phases 0 and 1 use image set 0, and 2 and 3 use set 1. The image is anchored
			// bottom-center at (x, y).
			g.drawImage(imageSet[phase/2][frames[sequence][frame]],
									x,
									y,
									Graphics.HCENTER | Graphics.BOTTOM);
		}
	}//end draw(Graphics, Image[][], int, int).
	
	
	/**
	 * Steps back with wraparound; unlike advance, jump entries are not followed.
	 */
	public void retreat ()
	{
		if (running)
		{
			if (frame == 0)
			{
				setFrame(frames[sequence].length - 1);
			}
			else
			{
				setFrame(frame - 1);
			}
		}
	}
	
	
	public void setSequence (int sequence)
	{
		// Selecting the current sequence again keeps the frame; only a change rewinds to 0.
		if (this.sequence != sequence)
		{
			this.sequence = sequence;
			setFrame(0);
		}
	}
	
	public void setLooping (boolean loop)
	{
		looping = loop;
	}
	
	public void setPhase (int phase)
	{
		if (this.phase != phase)
		{
			this.phase = phase;
			// Only even phases change imageSet; an odd phase keeps the previous one.
			if (phase % 2 == 0 && imageSet != phase)
			{
				imageSet = phase;
			}
		}
	}
	
	
	public void setFrame (int frame) {
		
		if (frame < 0 ||
				frame >= this.frames[this.sequence].length) {
			throw new IndexOutOfBoundsException();
		}
		this.frame = frame;
	}//end setFrame(int).
	
	/**
	 * Only the outer array is checked, and frame and sequence are not reset to fit the new one.
	 */
	public void setFrames (int[][] frames) {
		if (frames == null) {
			throw new NullPointerException();
		}
		if (frames.length < 1) {
			throw new IllegalArgumentException();
		}
		this.frames = frames;
	}//end setFrames(int[][]).
	
	
	public void setType (int type) {
		this.type = type;
	}//end setType(int).
	
	
	public void setRunning (boolean running) {
		this.running = running;
	}//end setRunning(boolean).
	
	
	public void setStopped (boolean stopped) {
		this.stopped = stopped;
	}//end setStopped(boolean).
	
	
	/**
	 * Needs configure first, since offset is null until then.
	 */
	public void setOffset (int x, int y) {
		this.offset[0] = x;
		this.offset[1] = y;
	}//end setOffset(int, int).
	
	
	public void setOriginX (int originX) {
		this.originX = originX;
	}//end setOriginX(int).
	
	
	public void setOriginY (int originY) {
		this.originY = originY;
	}
	
	
}//end class FrameAnimator.
