/*
 * Cuts five sprite sheets into frame images, one step per call, and keeps them in one shared
 * instance. loadNext is called repeatedly. For each set it loads the sheet, then cuts one frame
 * per call using frameOffsets and frameSizes and stores each frame with a mirrored copy, then
 * drops the sheet and moves on. computeTotal and getLoaded let a caller show progress and know
 * when loading is done, and getImages hands a set's frames to drawing code.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageCache {

  static final byte
    TYPE_IDLE   = 0,
    TYPE_WALK   = 1,
    TYPE_JUMP   = 2,
    TYPE_FALL   = 3,
    TYPE_ATTACK = 3,
    TYPE_HURT   = 4,
    TYPE_DUCK   = 2,
    TYPE_DIE    = 5,
    TYPE_SPECIAL= 6;

  static final byte
    TYPE_NONE   = 0;
    


  static final byte
    TYPE_EXTRA   = 7,
    TYPE_ALT     = 1,
    TYPE_LAST    = 8;

		static final int SET_COUNT = 5;

		/**
		 * Indexed [set][frame], each entry is {width, height}, and frameOffsets gives the matching
		 * {x, y} of that frame in the set's sheet. frameSpans gives each set nine sequences in the
		 * form FrameAnimator reads: a value from -1 to -49 jumps to frame (-value - 1), so the
		 * closing -19 of set 0's first sequence returns to its entry 18.
		 */
		static final int[][][]
			frameSizes = {
				{
					{ 22, 34 }, { 22, 33 }, { 22, 35 }, { 23, 34 }, { 22, 33 }, { 22, 35 },
					{ 22, 34 }, { 21, 30 }, { 21, 29 }, { 36, 30 }, { 24, 35 },
					{ 23, 33 }, { 23, 36 }, { 23, 33 }, { 23, 36 }, { 45, 29 },
					{ 24, 34 }, { 24, 33 }, { 24, 35 }, { 24, 34 }, { 24, 33 },
					{ 22, 34 }, { 42, 24 }, { 68, 20 }, { 88, 17 }
				},
				{
					{ 32, 37 }, { 32, 37 }, { 33, 36 }, { 31, 32 }, { 31, 33 }
				},
				{
					{ 32, 37 }, { 32, 37 }, { 42, 26 }, { 68, 21 }, { 85, 19 }
				},
				{
					{ 32, 37 }, { 32, 37 }, { 42, 26 }, { 68, 21 }, { 85, 19 }
				},
				{
					{ 22, 25 }
				}
			},
			frameOffsets = {
				{
					{ 0,   0 },  { 22,  0 }, { 44,  0 }, { 66,  0 }, { 89,  0 }, { 111, 0 },
					{ 0,  34 },  { 22, 35 }, { 43, 35 }, { 64, 34 }, { 100, 35 },
					{ 0,  68 },  { 23, 65 }, { 46, 64 }, { 69, 64 }, { 92,  70 },
					{ 0, 101 },  { 24, 101}, { 48, 100}, { 72, 100}, { 96,  99 },
					{ 0, 135 },  { 22, 135}, { 64, 135}, { 21, 159}
				},
				{
					{ 0,   0 },  { 32,  0 }, { 64,  1 }, { 97,   5 }, { 128,  4 }
				},
				{
					{ 0,   0 },  { 32,  0 }, { 64, 11 }, {  0,  37 }, {   0, 58 }
				},
				{
					{ 0,   0 },  { 32,  0 }, { 64, 11 }, {  0,  37 }, {   0, 58 }
				},
				{
					{ 0,   0 }
				}
			},
			frameSpans = {
				{
					{ 6, -1, -50, -50, -50, -50, 24, 23, 22, 21, 6, 6, 6, 6, 6, 6, 6, -1, 11, -19 },
						{ 11, 12, 13, 14 },
						{ 11, 12, 13, 14 },
						{ 7, 8, 9, 15, 15, 15, -6 },
						{ 6 },
						{ 6 },
						{ 16, 17, 18, 19, 20, 10 },
						{ 6, 6, 6, 6, 6, 6, 6, 21, 22, 23, 24, -50, -50, -50, -50, -15 },
						{ 0, 1, 2, 3, 4, 5 }
				},
				{
				    {0},
				    new int[0],
						new int[0],
						{1, 2, 3, 4, 4, 4, -6},
						{0},
						new int[0],
						new int[0],
						new int[0],
						new int[0],
				},
				{
					{ 0, -1, -50, -50, -50, -50, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, -1 },
						new int[0],
						new int[0],
						new int[0],
						{0},
						new int[0],
						new int[0],
						{ 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, -50, -50, -50, -50, -15 },
						{ 0 }
				},
				{
					{ 0, -1, -50, -50, -50, -50, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, -1 },
						new int[0],
						new int[0],
						new int[0],
						{0},
						new int[0],
						new int[0],
						{ 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, -50, -50, -50, -50, -15 },
						{ 0 }
				},
				{
					{ 0 },
						new int[0],
						new int[0],
						new int[0],
						{ 0 },
						new int[0],
						new int[0],
						new int[0],
						new int[0]
				}
			};

		static final int[] rowWidths = new int[] { 16, 32, 32, 32, 32 };
		private int total;
		private int loaded;
		private int base;
		private int setIndex;
		private Image sheet;
		/**
		 * Indexed [set][variant][frame], where variant 1 is the frame as cut and variant 0 is its
		 * mirrored copy.
		 */
		private Image[][][] images;

		private ImageCache() {
			super();
			base = 0;
			loaded = 0;
			total = 0;
			setIndex = 0;
			sheet = null;
			images = null;
		}


		public void clear() {
			sheet = null;
			images = null;
			System.gc();
		}


		// Loads one step per call: the sheet of a set, one frame of it, or the move to the next set
		public void loadNext() {
			// loaded - base counts the steps taken in the current set. At 0 the sheet is loaded,
			// steps 1 to n cut frame step - 1, and step n + 1 finishes the set, so a set of n
			// frames takes n + 2 calls.
			if (loaded - base == 0) {
				try	{
					sheet = null;
					// Sheets are named by set index, from /r0.png for set 0 to /r4.png for set 4.
					sheet = Image.createImage("/r" +
											  setIndex +
											  ".png");
				} catch (IOException e) { }
				
				if (setIndex == 0) {
					// The outer array is created only on the first set's sheet step, so restarting
					// from set 0 replaces every frame cut before.
					images = new Image[SET_COUNT][2][];
				}

				for (int i = 0; i < 2; i++) {
					images[setIndex][i] = new Image[frameSizes[setIndex].length];
				}

				loaded++;

			} else if (loaded - base <= frameSizes[setIndex].length) {

				int index = loaded - base - 1;

				images[setIndex][1][index]
										= Image.createImage(sheet,
																				frameOffsets[setIndex][index][0],
																				frameOffsets[setIndex][index][1],
																				frameSizes[setIndex][index][0],
																				frameSizes[setIndex][index][1],
																				Sprite.TRANS_NONE);
				// The mirror is made from the cut frame, not the sheet, so its region starts at
				// 0,0.
				images[setIndex][0][index]
										= Image.createImage(images[setIndex][1][index],
																				0,
																				0,
																				frameSizes[setIndex][index][0],
																				frameSizes[setIndex][index][1],
																				Sprite.TRANS_MIRROR);

				loaded++;

			} else {

				// Dropping the sheet lets it be collected, and setting base to loaded makes the
				// next call load the next set's sheet.
				sheet = null;
				setIndex++;
				loaded++;
				base = loaded;
				System.gc();
			}
		}


		private static ImageCache instance = null;


		public static ImageCache getInstance() {
			if (instance == null)
				instance = new ImageCache();
			return instance;
		}
		
		public int getTotal() {
			return total;
		}
		
		public int getLoaded() {
			return loaded;
		}
		
		public Image[][] getImages(int setIndex) {
			return images[setIndex];
		}
		
		public void computeTotal() {
			// The 10 counts the sheet step and the finishing step of each of the five sets. With
			// 41 frames the total is 51, the value loaded reaches once every set is done.
			total = 10;
			for (int i = 0; i < SET_COUNT; i++) {
				total += frameSizes[i].length;
			}
		}
		

		/**
		 * Passing 0 restarts loading from the first sheet.
		 */
		public void setLoaded(int value) {
			loaded = value;
			setIndex = 0;
			base = 0;
		}
  
}
