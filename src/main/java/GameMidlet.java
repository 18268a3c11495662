import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements PlayerListener {
    
    Display display; 
    
    GameScreen gameView;
    
    Thread gameThread; 
    // Set by destroyApp on another thread while the game loop spins on it.
    volatile boolean destroyed;
    
    static RecordStore recordStore;
    static String recordStoreName = "eorlas";
    
    
    static final int SOUND_COUNT = 13;
    Player players[] = new Player[SOUND_COUNT];
    
    boolean soundPlaying;
    
    static final int MAX_STEP = 7; 
    int stage = 1; 
    int sound = 1; 
    int hints = 1;
    int gameInProgress;
    int checkpointX;
    int checkpointY;
    int checkpointDirection;
    int checkpointReached;
    int magic;
    
    public GameMidlet() { 
        display = Display.getDisplay(this);
        gameView = new GameScreen(display, this);
    }

    public void startApp() { 
        // The game loop starts at the first startApp, before the screen is shown: MicroEmulator finds
        // the MIDlet's images only once startApp is called. After a pause it is already running.
        if (gameThread == null) {
            gameThread = new Thread(gameView);
            gameThread.start();
        }
        display.setCurrent(gameView);
    }
    
    public void destroyApp(boolean unconditional) { 
        // Only sets the flag; players and the game thread are not stopped here.
        destroyed = true;
    }

    public void pauseApp() { 
    
    }
    byte[] loadResource(String filename) {
		int i;
		int read;
		byte temp[] = null;
		
		try {
			if (filename == null) { return null; }
			
			InputStream f = Runtime.getRuntime().getClass().getResourceAsStream(filename);

			if (f==null) { return null; }

			// measure the resource size by skipping through it
			i =(int) f.skip(1000000);

			f.close();

			// An empty or unreadable resource gives null rather than a zero-length array.
			if ( i < 1 ) { return null; }
			
			// The first stream was consumed by the skip and is reopened to read from the start.
			f = Runtime.getRuntime().getClass().getResourceAsStream(filename);
			
			temp = new byte[i];
			
			i = 0;
			
			do {
				read = f.read( temp,i, temp.length-i );
				i = i + read;
			} while ( read != -1 && i < temp.length );
			
			f.close();
			
			return temp;
		} catch (Exception e) { }
		return temp;
	}
    
    void loadSound(int index) {
        try {        
            // On failure the slot keeps its previous Player, which may be null.
            InputStream f = getClass().getResourceAsStream("/snd"+index+".wav");
        
            // Create a Player that plays wav files from
            // the input stream.
            players[index] = Manager.createPlayer(f, "audio/x-wav");
            // Have the player ask the MMAPI implementation
            // to prepare to play back the sampled audio.
            players[index].realize();
            // Specify that the player should pre-buffer enough data
            // so that playback can start with a minimum of delay
            players[index].prefetch();
            players[index].addPlayerListener(this);
            
            f.close();
        } catch (Exception e) { }
    }
    
    public void playerUpdate(Player player, String event, Object data) {
        // on an end-of-media event, restart or stop the finished sound
        int i;
        for (i = 0; i < SOUND_COUNT ; i++) {
			// Only sounds in the players table are handled, and only while a sound is flagged as
			// playing.
			if ((player == players[i]) && (event == "endOfMedia")) {
				if (soundPlaying) {
                    playSound(i);
                    break;
                }
            }
        }
    }
    
    void stopSound(int index) {
        try {            
            soundPlaying = false;
            // Stop the player.
            players[index].stop();
            // Indicate that the player can release any
            // large resources it was holding.
            players[index].close();
            // Ask the implementation to release
            // any native resources allocated on the phone.
            players[index].deallocate();
            // Set the reference to the Player object
            // to null to allow it to be reclaimed by
            // the JVM's garbage collector.
            players[index] = null;
        } catch (Exception e) { }
    }
    
    void playSound(int index) {
        try {            
            // With sound on, the sound is reloaded and played again; otherwise it is released.
            if (sound == 1) {
                stopSound(index);                
                loadSound(index);
                players[index].start();
                soundPlaying = true;
            } else {                
                stopSound(index);
            }
            
        } catch (Exception e) { }
    }
    
    void loadSettings() {
        try {
            // Opened without create, so on first run the fields keep their defaults.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            try {
            // Record 1 holds nine ints (36 bytes) in a fixed order that must match saveSettings.
            byte []data = recordStore.getRecord( 1 );
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais); 
            stage = dis.readInt();
        	sound = dis.readInt();
            hints = dis.readInt();
            gameInProgress = dis.readInt();
            checkpointReached = dis.readInt();
            checkpointX = dis.readInt();
            checkpointY = dis.readInt();
            checkpointDirection = dis.readInt();
            magic = dis.readInt();
            } catch (IOException ex) {
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }        
    }
    
    void saveSettings() {
        
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            int count = recordStore.getNumRecords();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();        
                DataOutputStream dos = new DataOutputStream( baos );        
                // Write order must match the read order in loadSettings.
                dos.writeInt(stage);
                dos.writeInt(sound);
                dos.writeInt(hints);
            	dos.writeInt(gameInProgress);
                dos.writeInt(checkpointReached);
                dos.writeInt(checkpointX);
                dos.writeInt(checkpointY);
                dos.writeInt(checkpointDirection);
                dos.writeInt(magic);
                
                byte[] data = baos.toByteArray();        
                // In a newly created store the first added record gets ID 1, which loadSettings
                // reads and later saves overwrite.
                if(count==0){        
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }catch (IOException ex) {
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }       
        
    }
    
    
}
