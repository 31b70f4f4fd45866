import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Key extends MIDlet implements Runnable{
	
   Display display=null;
   GameCanvas view=null ; 
   Thread engineThread = null; 

  public Key()  { 
	 
      
   display = Display.getDisplay(this); 
   view  = new GameCanvas(this,display);
   // Started in the constructor, before startApp.
   engineThread = new Thread(this);
   engineThread.start();	



		
  }



public void destroyApp(boolean unconditional) {

	// The MIDlet ends either way, so the repaint thread stops either way.
	engineThread=null;
	if (unconditional){
		view=null;
}
  notifyDestroyed();

}

public void pauseApp() {
}

 public void run(){
    try{
      // Repaints about every 100 ms until destroyApp sets engineThread to null.
      while (engineThread!=null){
	  Thread.sleep(100);
    view.repaint();

      }


    }catch(Exception e){}

  }

public void startApp() {
}

}
