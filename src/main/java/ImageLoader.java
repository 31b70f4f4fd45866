/*
 * Loads image pairs into five slots, one step per loadImages call, and holds constant tables of
 * frame positions, sizes, shifts and state sequences. loadImages alternates between loading one
 * pair into the current slot and moving to the next slot. It compares count with lastCount to tell
 * which step is due. getInstance hands out one shared instance, setCount(0) restarts the sequence,
 * and clear drops the loaded images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader
{

    static final byte MODE_NONE = 0;
    static final byte MODE_LOAD = 1;
    static final byte MODE_READY = 2;
    static final byte MODE_DONE = 3;
    /**
     * The state values run from 0 to 8, one for each of the nine sequence rows in every group of
     * TRANSITIONS.
     */
    static final byte STATE_WALK = 3;
    static final byte STATE_CROUCH = 4;
    static final byte STATE_JUMP_RIGHT = 2;
    static final byte STATE_CROUCH_DIAGONAL = 5;
    static final byte STATE_REST = 6;
    static final byte STATE_DEFAULT = 0;
    static final byte STATE_FALL_LEFT = 7;
    static final byte STATE_JUMP_LEFT = 1;
    static final byte STATE_FALL_RIGHT = 8;
    
    /**
     * This is the number of image-pair slots allocated. POSITIONS, SIZES, SHIFTS and TRANSITIONS
     * also have five groups each.
     */
    static final int FRAME_LIMIT = 5;
    
    private int level;
    private int count;
    /**
     * This is the value of count right after the last slot advance. When count equals it, a load
     * is due.
     */
    private int lastCount = 0;
    private static ImageLoader instance = null;
    private Image images[][];
    
    /**
     * This is the slot the next load writes to. It advances only on the calls between loads.
     */
    private int index;	
    
    //Coordenadas (x, y) da imagem no arquivo
    static final int[][][] POSITIONS = 
    {
    	{
    		{0,0},{22,0},{44,0},{66,0},{89,0},{111,0},{0,34},{22,35},{43,35},{64,34},{100,35},{0,68},{23,65},{46,64},{69,64},{92,70},{0,101},{24,101},{48,100},{72,100},{96,99},{0,135},{22,135},{64,135},{21,159}
    	},
    	{
    		{0,0},{32,0},{64,1},{97,5},{128,4}
    	},
    	{
    		{0,0},{32,0},{64,11},{0,37},{0,58}
    	},
    	{
    		{0,0},{32,0},{64,11},{0,37},{0,58}
    	},
    	{
    		{0,0}
    	}
    };
	
	//Tamanhos das imagens no arquivo
	static final int[][][] SIZES = 
	{
		{
			{22,34},{22,33},{22,35},{23,34},{22,33},{22,35},{22,34},{21,30},{21,29},{36,30},{24,35},{23,33},{23,36},{23,33},{23,36},{45,29},{24,34},{24,33},{24,35},{24,34},{24,33},{22,34},{42,24},{68,20},{88,17}
		},
	
		{
			{32,37},{32,37},{33,36},{31,32},{31,33}
		},
	
		{
			{32,37},{32,37},{42,26},{68,21},{85,19}
		},

		{
			{32,37},{32,37},{42,26},{68,21},{85,19}
		},
		
		{
			{22,25}
		}
	};
	
	static final int SHIFTS[] = {16,32,32,32,32};
	
	//Estados para controle dos personagens
	static final int TRANSITIONS[][][] =
	{
		{
			{
				6,-1,-50,-50,-50,-50,24,23,22,21,6,6,6,6,6,6,6,-1,11,-19
			},
			{
				11,12,13,14
			},
			{
				11,12,13,14
			},
			{
				7,8,9,15,15,15,-6
			},
			{
				6
			},
			{
				6
			},
			{
				16,17,18,19,20,10
			},
			{
				6,6,6,6,6,6,6,21,22,23,24,-50,-50,-50,-50,-15
			},
			{
				0,1,2,3,4,5
			},
		},
		
		{
			{
				0
			},{},{},
			{
				1,2,3,4,4,4,-6
			},
			{
				0
			},{},{},{},{}
		},
		
		{
			{
				0,-1,-50,-50,-50,-50,4,3,2,1,0,0,0,0,0,0,0,-1
			},{},{},{},
			{
				0
			},{},{},
			{
				0,0,0,0,0,0,0,1,2,3,4,-50,-50,-50,-50,-15
			},
			{
				0
			}
		},
		
		{
			{
				0,-1,-50,-50,-50,-50,4,3,2,1,0,0,0,0,0,0,0,-1
			},{},{},{},
			{
				0
			},{},{},
			{
				0,0,0,0,0,0,0,1,2,3,4,-50,-50,-50,-50,-15
			},
			{
				0
			}
		},
		
		{
			{
				0
			},{},{},{},
			{
				0
			},{},{},{},{}
		}
	};	
	
	private ImageLoader()
	{
		this.images = null;
		this.count = 0;
		this.level = 0;
		this.index = 0;
	}

	public void clear() 
	{
		images = null;
		System.gc();
	}
	
	public void loadImages()
	{
		// A zero gap means a load is due, and any other gap means the previous call loaded. For
		// example, from count 0 the calls give: load slot 0 (count 1), advance to index 1 (count
		// 2, lastCount 2), load slot 1 (count 3).
		int i = count - lastCount;
		if(i == 0)
		{
			if(index == 0)
			{
				// The array is rebuilt only when starting at slot 0, and the earlier images are
				// dropped first.
				images = null;
				System.gc();
				images = new Image[FRAME_LIMIT][2];
			}
			// A missing or unreadable file leaves its entry null, and count still advances.
			try
			{
				// Column 0 comes from /r<index>.png and column 1 from /r0<index>.png.
				images[index][0] = Image.createImage("/r" + index + ".png");
				images[index][1] = Image.createImage("/r0" + index + ".png");
			}
			catch(IOException ioexception)
			{}
			count++;
		}
		else
		{
			index++;
			count++;
			lastCount = count;
		}
	}
	
	
	/**
	 * The first call creates the single shared instance, which is possible because the constructor
	 * is private.
	 */
	public static ImageLoader getInstance()
	{
		if(instance == null)
			instance = new ImageLoader();
		return instance;
	}

	public int getLevel()
	{
		return level;
	}

	public int getCount()
	{
		return count;
	}

	public Image[] getImages(int num)
	{
		// This returns the two-image row for a slot. Its entries stay null until loaded.
		return images[num];
	}

	public void reset()
	{
		// Level is 0 after construction, and this is the only method that changes it.
		this.level = 10;
	}
    public void setCount(int cont){
    count = cont;
    // Clearing index and lastCount makes the next loadImages start again at slot 0 when cont is 0.
    index = 0;    
    lastCount = 0;
    }
}
