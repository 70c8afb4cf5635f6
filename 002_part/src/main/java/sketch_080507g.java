/*
 * A tower-defence game in which any dropped file or URL is read as bytes, and those bytes decide
 * the whole level: the enemy path, each enemy's speed and health, each tower's footprint, range
 * and damage, and the music settings sent over OSC. Processing calls setup once and then draw 25
 * times a second; each draw advances the release timer, moves the enemies, lets the towers fire,
 * and paints the board, the draggable info bubbles and the buttons, in that order. Drops go
 * through dropEvent and then traiteDrops. Before the level is confirmed, a drop rebuilds the map;
 * after it, a drop creates a tower project that the player places with the mouse. Nearly all state
 * lives in shared fields of the sketch, which the inner classes read and change directly.
 */
import java.awt.event.KeyEvent;
import java.io.IOException;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PFont;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

public class sketch_080507g extends PApplet {

	SDrop drop;
	PFont font;









	/**
	 * Window size in pixels. initInfobulles also uses it to place the bubbles against the window
	 * corners.
	 */
	int sizx=500;
	int sizy=500;


	/**
	 * Kept so ouvrePureData can start an external program; the started process is stored in the
	 * next field.
	 */
	Runtime runtime;
	Process process;  


	

	/**
	 * Order matters here: initComments must run before initInfobulles, because infobulle[1] takes
	 * its first label from comment[5] through defComment.
	 */
	public void setup() {
		size(sizx, sizy);
		smooth();
		frameRate(25);
		background(0);
		// Every fill and stroke call with three values below is read as hue, saturation,
		// brightness, each on the default 0–255 scale, so hue 0 is red and hue 144 is a
		// green-cyan.
		colorMode(HSB);

		runtime = Runtime.getRuntime(); 

		// The game listens for OSC on port 12000 and sends every message to port 12001 on the same
		// machine.
		oscP5 = new OscP5(this,12000);
		myRemoteLocation = new NetAddress("127.0.0.1",12001);
		
		drop = new SDrop(this);

		initTiles();
		initComments();
		initInfobulles();

		// The font is loaded from the sketch's data folder. Every text call in the bubbles, the
		// buttons and the end screen uses it.
		font = loadFont("VisitorTT2BRK-12.vlw"); 
		textFont(font,12); 

	}


	/**
	 * The call order is the drawing order, so later layers cover earlier ones: tiles, enemies,
	 * towers, the free-cell overlay, the tower project, bubbles, buttons, tower names and, last,
	 * the win or lose veil.
	 */
	public void draw() {
		background(0);
		timer();
		drawTiles();
		gereEnnemis();
		gereTowers();
		indicLibres();
		gereTProj();
		gereInfobulles();
		dessineBoutons();
		origVisible();
		perdgagne();
	}


	/**
	 * Starts an external program with the patch file from the data folder as its argument. If the
	 * start fails, the IOException is only printed.
	 */
	public void ouvrePureData() {
		String batFichier=dataPath("main.pd");
		String exeFichier=dataPath("pd\\bin\\pd.exe");

		try {
			process = runtime.exec(new String[]{exeFichier, batFichier});
		} 
		catch(IOException e) {
			println(e);
		}

	}

	/**
	 * Processing calls this when the sketch exits; it sends /resetSB with the value 3 to the sound
	 * side.
	 */
	public void stop() {
		resetSeqBase(3);
	}







	// JEU




















	int monnaie=10; // monnaie
	/**
	 * Lives start at 20. The game is lost only when they drop below 0, so the 21st enemy to reach
	 * the goal ends the game.
	 */
	int vies=20; // vies
	int score=0; // score (= nb ennemis tues)

	/**
	 * niveauOk becomes true when the player presses play on a generated level. nViable becomes
	 * true once recentreMap has built a map. Together they gate buttons, clicks and hints.
	 */
	boolean niveauOk=false;
	boolean nViable=false;

	/**
	 * Grid cell of the tower pad picked for destruction; -1 in both means nothing is picked.
	 */
	int selectX=-1;
	int selectY=-1;

/**
 * The hint text currently shown. Comments.use writes it, and gereInfobulles copies it into the
 * text bubble.
 */
String defComment;
/**
 * Slots 3 of comment and 0–2 of commentB are never filled, so only the indices set in initComments
 * may be read.
 */
Comments comment[]= new Comments[9];
Comments commentB[]= new Comments[9]; //commentaires boutons

/**
 * langue indexes the text sets in initComments: 0 for English, 1 for French. F2 steps through the
 * nbLangues sets.
 */
int nbLangues=2;
int langue=0; // English par défaut

/**
 * Builds new Comments objects each time, so switching language with F2 also clears every "used"
 * flag and lets each hint show once more.
 */
public void initComments() {

	if (langue==0) {
	commentB[3]= new Comments ("Put this structure over empty spots. It must not step out of the screen. Right click to cancel."); 
	commentB[4]= new Comments ("You loose"); 
	commentB[5]= new Comments ("You won"); 
	commentB[6]= new Comments ("Money = "); 
	commentB[7]= new Comments ("Life = "); 
	commentB[8]= new Comments ("English"); 

	comment[0]= new Comments ("Prevent the enemies to reach their goal."); 
	comment[1]= new Comments ("Drag & drop files to build new towers."); 
	comment[2]= new Comments ("You always get the same tower with the same file."); 

	comment[4]= new Comments ("When two towers are close enough, their ranges increase."); 
	comment[5]= new Comments ("Drop a file to begin. Don't drop large files, be patient."); 
	comment[6]= new Comments ("Red towers are more powerfull than green ones."); 
	comment[7]= new Comments ("Press 'play' if this is ok, or drag another file."); 
	}

	if (langue==1) {
	commentB[3]= new Comments ("Posez cette tour sur des emplacements libres. Elle ne doit pas non plus sortir de l'\ufffdcran. Cliquez droit pour annuler."); 
	commentB[4]= new Comments ("Perdu"); 
	commentB[5]= new Comments ("Gagn\ufffd"); 
	commentB[6]= new Comments ("Monnaie = "); 
	commentB[7]= new Comments ("Vie = "); 
	commentB[8]= new Comments ("French"); 

	comment[0]= new Comments ("Emp\ufffdchez les choses d'arriver \ufffd destination."); 
	comment[1]= new Comments ("Glissez des fichiers pour construire des tours."); 
	comment[2]= new Comments ("Un m\ufffdme fichier donne toujours la m\ufffdme tour."); 

	comment[4]= new Comments ("Lorsque deux tours sont proches, elles augmentent mutuellement leur range respectif."); 
	comment[5]= new Comments ("Pour commencer, glissez un fichier ou un URL n'importe o\ufffd dans la fen\ufffdtre. Le chargement de ce fichier peut prendre un certain temps, soyez patient."); 
	comment[6]= new Comments ("La couleur d'une tour d\ufffdtermine sa puissance. Les rouges sont plus fortes que les vertes."); 
	comment[7]= new Comments ("Si ce niveau vous convient, cliquez sur le bouton 'play' pour confirmer. Sinon, glissez un autre fichier."); 
	}
}

/**
 * Shows hint 1 (drag files to build towers) once the third enemy has been released and no tower
 * exists yet.
 */
public void gereComments() {
	if (ennemiI==2&&towerI==0) comment[1].use();
}

/**
 * A hint that is shown at most once: use() copies the label into defComment only on its first
 * call, and later calls do nothing.
 */
class Comments {
	boolean used;
	String label;
	Comments(String label) {
		this.label=label;
		used=false;
	}
	public String getlabel() {
		return label;
	}
	public void use() {
		if (!used) {
		used=true;
		defComment=label;
		}
	}
}
	



/**
 * Bubble 0 shows lives, money and score. Bubble 1 shows the current hint. Bubble 2 carries the
 * three buttons.
 */
Infobulles infobulle[]= new Infobulles[3];
/**
 * All three buttons are attached to bubble 2 (att=2), so their x and y are offsets inside it, and
 * they move when that bubble is dragged. bnOk and bdTo share one spot because only one of them is
 * drawn at a time.
 */
Boutons bnOk= new Boutons(5,5,1,2);
Boutons bdTo= new Boutons(5,5,2,2);
Boutons baVi= new Boutons(30,5,3,2);

public void initInfobulles() {

infobulle[0]=new Infobulles(sizx-20-50,20,50,50,0,1); infobulle[0].setvisible(true); infobulle[0].setlabel("");
// Calling use() on comment[5] here marks the opening hint as used and puts it into defComment,
// which the bubble then takes as its label.
infobulle[1]=new Infobulles(20,sizy-20-80,100,80,0,0);  infobulle[1].setvisible(true); comment[5].use(); infobulle[1].setlabel(defComment);
infobulle[2]=new Infobulles(sizx-20-55,sizy-20-35,55,35,0,0);  infobulle[2].setvisible(true); infobulle[2].setlabel("");

}

/**
 * Visibility is recomputed every frame from the game state, and a button's actif() is false while
 * it is hidden. So the money checks made here are what keep a click from buying something the
 * player cannot pay for.
 */
public void dessineBoutons() {



if (!niveauOk&&nViable) bnOk.setvisible(true); else bnOk.setvisible(false);
if (selectX!=-1&&selectY!=-1&&monnaie>=5) bdTo.setvisible(true); else bdTo.setvisible(false);
if (niveauOk&&nViable&&monnaie>=8) baVi.setvisible(true); else baVi.setvisible(false);

// Before play is pressed, only the play button is shown; afterwards, the destroy and buy-life
// buttons are shown. A hidden button is drawn grey so it stays in view.
if (!niveauOk) {
bnOk.dessine();
if (!bnOk.getvisible()) bnOk.dessineGris();
} else {
bdTo.dessine();
baVi.dessine();
if (!bdTo.getvisible()) bdTo.dessineGris();
if (!baVi.getvisible()) baVi.dessineGris();
}

}

class Infobulles {
	float x; float y; float sX; float sY; boolean visible; String label; float mB; int type;

	Infobulles(float x, float y, float sX, float sY, float mB, int type) {
		this.x=x; this.y=y; this.sX=sX; this.sY=sY; this.mB=mB; this.type=type;
	}
	public void setlabel (String label) {
		this.label=label;
	}
	public boolean getvisible() {
		return visible;
	}
	public void setvisible(boolean visible) {
		this.visible=visible;
	}
	
	/**
	 * The hit test includes the left and top edges and excludes the right and bottom ones, and a
	 * hidden bubble never counts as hovered.
	 */
	public boolean actif() {
		if (mouseX>=x && mouseY>=y 
				&& mouseX<x+sX && mouseY<y+sY&&visible) {
			return true;
		} else {
			return false;
		}
	}
	public void dessine() {
		if (visible) {
		noStroke();
		// The bubble turns brighter under the mouse, unless a button on it is hovered, in which
		// case it keeps the button's highlight.
		if (actif()&&!unBA()) fill(0,0,255,192);
		else fill(0,0,255,128);
		rect(x,y,sX,sY);
		fill(0);
		if (type==0) text(label,x+5+mB,y+5,sX-10-mB,sY-10);
		// The stats bubble draws its heart, coin and square icons only once a map exists. Each
		// icon and its number sit on rows about 12–13 pixels apart, moved right by the margin mB.
		if (type==1&&nViable) { 
		noStroke();
		pushMatrix();
		translate(mB,0); // vie
		fill(0,255,255);
		beginShape();
		vertex(x+15,y+11);
		vertex(x+11,y+7);
		vertex(x+13,y+5);
		vertex(x+15,y+7);
		vertex(x+17,y+5);
		vertex(x+19,y+7);
		vertex(x+15,y+11);
		endShape(); 
		popMatrix(); 
		pushMatrix();
		translate(mB,12); // monnaie
		fill(32,255,255);
		ellipse(x+15,y+8,7,7);
		popMatrix();
		pushMatrix();
		translate(mB,24); // score
		fill(64,255,255);
		rect(x+12,y+6,6,6);
		popMatrix();
		fill(0);
		textAlign(CENTER);
		text(str(vies),x+20+mB,y+5,sX-10-mB,sY-10);
		text(str(monnaie),x+20+mB,y+18,sX-10-mB,sY-10);
		text(str(score),x+20+mB,y+31,sX-10-mB,sY-10);
		}
	}
	}
	/**
	 * Follows the mouse while keeping the grab offset that mousePressed stored, so the bubble does
	 * not jump to put its corner under the cursor.
	 */
	public void deplace() {
		x=mouseX-bEDiX;
		y=mouseY-bEDiY;
	}
}

/**
 * Later assignments override earlier ones in the same frame. While a tower project is active, the
 * placement instructions replace the current hint.
 */
public void gereInfobulles() {

gereComments();

if (!niveauOk&&nViable) { comment[7].use(); infobulle[1].setlabel(defComment); }
if (niveauOk) { if (tProj.getactive()) infobulle[1].setlabel(commentB[3].getlabel()); else infobulle[1].setlabel(defComment); }
if (towerI==3) { comment[6].use(); infobulle[1].setlabel(defComment); }

dessineInfobulles();

}

/**
 * Moves the dragged bubble before drawing, so the drag and the picture stay in the same frame.
 */
public void dessineInfobulles() {

if (bulleEnDepl!=-1) infobulle[bulleEnDepl].deplace();
for (int i=0;i<infobulle.length;i++) infobulle[i].dessine();

}

/**
 * A round button of diameter s. type 1 draws play, type 2 draws destroy with a cost of 5, and type
 * 3 draws buy-life with a cost of 8. att is the index of the bubble it rides on, or -1 for window
 * coordinates.
 */
class Boutons {
	float x; float y; float s=20; int type=0; int att; boolean visible=false;
	Boutons(float x, float y, int type,int att) {
		this.x=x; this.y=y; this.type=type; this.att=att;
	}
	public boolean getvisible() {
		return visible;
	}
	public void setvisible(boolean visible) {
		this.visible=visible;
	}
	/**
	 * The hit area is the square that encloses the drawn circle, so its corners also count as
	 * hovered.
	 */
	public boolean actif() {
		if (visible) {

			float x=this.x;
			float y=this.y;

			// Turns the offset into window coordinates by adding the position of the host bubble.
			// For example, bubble 2 at (425,445) puts bnOk's square at (430,450).
			if (att!=-1) {
				x=this.x+infobulle[att].x;
				y=this.y+infobulle[att].y;
			}

			if (mouseX>=x && mouseY>=y 
					&& mouseX<x+s && mouseY<y+s) {
				return true;
			} else {
				return false;
			}
		} else return false;
	} 
	public void dessine() {
		if (visible) {

			float x=this.x;
			float y=this.y;

			if (att!=-1) {
				x=this.x+infobulle[att].x;
				y=this.y+infobulle[att].y;
			}

			noStroke();
			if (actif()) {
				fill(64,192,208);
				ellipse(x+s/2,y+s/2,s+1,s+1);
			} else {
				fill(64,128,128);
				ellipse(x+s/2,y+s/2,s,s);
			}
			// Each icon is laid out as fractions of s, so changing s scales all three icons
			// together.
			if (type==1) {
				fill(0);
				triangle(x+s/5,y+s/5,x+s*4/5,y+s/2,x+s/5,y+s*4/5);
			}
			if (type==2) {
				stroke(0);
				strokeWeight(3);
				line(x+s/3,y+s/3,x+s*2/3,y+s*2/3);
				line(x+s*2/3,y+s/3,x+s/3,y+s*2/3);
				fill(0);
				textAlign(CENTER);
				text("  5",x+s/2,y+s+7);
				fill(32,255,255); // monnaie
				noStroke();
				ellipse(x+s/2-8,y+s+5,7,7);
			}
			
			if (type==3) {
				stroke(0);
				strokeWeight(3);
				line(x+s/2,y+s/3,x+s/2,y+s*2/3);
				line(x+s*2/3,y+s/2,x+s/3,y+s/2);
				fill(0);
				textAlign(CENTER);
				text("  8",x+s/2,y+s+7);
				fill(32,255,255); // monnaie
				noStroke();
				ellipse(x+s/2-8,y+s+5,7,7);
			}
		}
	}
	/**
	 * Unlike dessine, this draws whether or not the button is visible. Because actif() is false
	 * for a hidden button, the disc always takes the smaller size and no price label is drawn.
	 */
	public void dessineGris() {

			float x=this.x;
			float y=this.y;

			if (att!=-1) {
				x=this.x+infobulle[att].x;
				y=this.y+infobulle[att].y;
			}


			noStroke();
			if (actif()) {
				fill(64);
				ellipse(x+s/2,y+s/2,s+1,s+1);
			} else {
				fill(64);
				ellipse(x+s/2,y+s/2,s,s);
			}
			if (type==1) {
				fill(0);
				triangle(x+s/5,y+s/5,x+s*4/5,y+s/2,x+s/5,y+s*4/5);
			}
			if (type==2) {
				stroke(0);
				strokeWeight(3);
				line(x+s/3,y+s/3,x+s*2/3,y+s*2/3);
				line(x+s*2/3,y+s/3,x+s/3,y+s*2/3);
			}
			if (type==3) {
				stroke(0);
				strokeWeight(3);
				line(x+s/2,y+s/3,x+s/2,y+s*2/3);
				line(x+s*2/3,y+s/2,x+s/3,y+s/2);
			}
	}
	}





/**
 * Index of the bubble being dragged, or -1. bEDiX and bEDiY hold the mouse's offset from the
 * bubble's corner at the moment of grabbing.
 */
int bulleEnDepl=-1;
float bEDiX; float bEDiY;

/**
 * True when the mouse is over any visible bubble; used so clicks on the interface do not reach the
 * board.
 */
public boolean unIA() {
boolean found=false;
for (int i=0;i<infobulle.length;i++) {
if (infobulle[i].actif()) found=true;
}
return found;
}

/**
 * True when the mouse is over any visible button; a hidden button never counts.
 */
public boolean unBA() {
boolean found=false;
if (bnOk.actif()) found=true;
if (bdTo.actif()) found=true;
if (baVi.actif()) found=true;
return found;
}

/**
 * When a button is under the mouse, no bubble is grabbed, so pressing a button does not also start
 * a drag. If bubbles overlap, the one with the highest index is grabbed.
 */
public void mousePressed() {

if (!unBA()) {
for (int i=0;i<infobulle.length;i++) {
if (infobulle[i].actif()&&infobulle[i].getvisible()) {
bulleEnDepl=i;
bEDiX=mouseX-infobulle[bulleEnDepl].x;
bEDiY=mouseY-infobulle[bulleEnDepl].y;
}
}
}

// A right click drops the pending tower project without placing it.
if (mouseButton==RIGHT&&tProj.getactive()) tProj.setactive(false);

if (niveauOk&&nViable&&!tProj.getactive()&&!unIA()&&!unBA()) {
selectX=nTX();
selectY=nTY();
// Only tower pads (type 6) can be picked for destruction; a click on any other cell clears the
// selection.
if (tile[selectX][selectY].gett()!=6) { selectX=-1; selectY=-1; }
}


}

/**
 * The else-if chain sets the priority: buy life, then confirm the level, then destroy the picked
 * pad, then place the project, then end a drag, and only then select a cell.
 */
public void mouseReleased() {
// Buying a life costs 8 coins. The check against the player's money lives in dessineBoutons, which
// hides the button below 8.
if (baVi.actif()) {
monnaie-=8;
vies++;
playEffect(3);
}
else if (bnOk.actif()) {
// Confirming the level starts the enemy release timer and shows hint 0.
niveauOk=true; timerActif=true;
comment[0].use();
} else if (selectX!=-1&&selectY!=-1&&monnaie>=5&&bdTo.actif()) {
// The picked pad returns to an empty cell (type 0), which makes it buildable again and shows it as
// free in the placement overlay.
tile[selectX][selectY].sett(0);
monnaie-=5;
selectX=-1;
selectY=-1;
playEffect(2);
} else if (tProj.getactive()&&!unIA()&&!unBA()) {
tProj.confirm();
} else if (bulleEnDepl!=-1) bulleEnDepl=-1;
else {
selectX=nTX();
selectY=nTY();
if (tile[selectX][selectY].gett()!=6) { selectX=-1; selectY=-1; }
}
}

public void keyPressed() {
// F1 toggles whether the source file names of towers are drawn over the board.
if (keyCode==KeyEvent.VK_F1) { if (origVisibleOn) origVisibleOn=false; else if (!origVisibleOn) origVisibleOn=true; }
// F2 works only before a map exists. It moves to the next language, rebuilds the hint objects and
// resets the two text labels.
if (keyCode==KeyEvent.VK_F2&&!nViable) { langue=(langue+1)%nbLangues; initComments(); infobulle[0].setlabel(commentB[8].getlabel()); infobulle[1].setlabel(comment[5].getlabel()); }
}

boolean origVisibleOn=false;

/**
 * For each built tower, draws a faint black veil across the window and then the name of the file
 * or files it came from.
 */
public void origVisible() {
if (origVisibleOn) {
noStroke();
for (int i=0;i<towerI;i++) {
tower[i].indicOrig();
}
}
}

/**
 * Turns the mouse position into a grid column. For example, with width 500 and nbTX 17, mouseX 260
 * gives floor(8.84) = 8. The clamp keeps mouseX equal to width inside the last column.
 */
public int nTX() {
return constrain(floor((float) mouseX/width*nbTX),0,nbTX-1);
}

public int nTY() {
return constrain(floor((float) mouseY/height*nbTY),0,nbTY-1);
}








boolean perdu=false;
boolean gagne=false;
/**
 * Set once the end-of-game image has been saved, so it is written only once per game; traiteDrops
 * clears it for the next level.
 */
boolean exportFait;
Ennemis ennemi[];



/**
 * Runs every frame, so the veil and text are drawn again each frame while the end condition holds,
 * and /resetSB with the value 1 is sent each frame as well.
 */
public void perdgagne() {
	if (vies<0) {
		exporteIm();
		perdu=true; resetSeqBase(1);
		noStroke(); fill(0,128); rect(0,0,width,height);
		fill(255); textAlign(CENTER); 
		text(commentB[4].getlabel(),width/2,height/2); 
		text(score,width/2,height/2+30);
		text("drag another file to play again",width/2,height/2+60);
	}
	// Before any level exists, ennemiI is -1 and nbEnnemis is 0, so this test already passes. The
	// niveauOk check is what keeps that empty state from counting as a win.
	if (ennemiI==nbEnnemis-1) {
		int alive=0;
		for (int e=0;e<nbEnnemis;e++) {
			if (ennemi[e].getactif()) {
				alive=1;
			}
		}
		// A win needs every enemy released, none still active, and lives not below 0.
		if (alive==0&&vies>=0&&niveauOk) {
			exporteIm();
			gagne=true; resetSeqBase(1);
			noStroke(); fill(0,128); rect(0,0,width,height); 
			fill(255); textAlign(CENTER); 
			text(commentB[5].getlabel(),width/2,height/2); 
			text(score,width/2,height/2+30);
			text("drag another file to play again",width/2,height/2+60);
		}
	}
}

/**
 * Redraws the board without bubbles, buttons or the veil, adds the score in a small box, saves it
 * as final.png, and then clears the screen.
 */
public void exporteIm() {
	if (!exportFait) {
		exportFait=true;
		background(0);
		timer();
		drawTiles();
		gereEnnemis();
		gereTowers();
		stroke(255); fill(0); strokeWeight(1); rect(20,20,40,40);
		fill(255); textAlign(CENTER); text(score,40,40); 
		save("final.png");
	background (0);
	}
}

/**
 * Returns the level state to what it was before the first drop. Money, lives and score are handled
 * by traiteDrops.
 */
public void resetFin() {
	towerI=0;
	ennemiI=-1;
	niveauOk=false;
	nViable=false;
	nbTiles=0;
	nbTowers=0;
	nbEnnemis=0;
	selectX=-1; selectY=-1;
	timer=1;
	timerActif=false;
}








	/**
	 * ennemiI is the index of the last released enemy (-1 means none). timer counts frames down to
	 * the next release.
	 */
	int ennemiI=-1; float timer=1; int nbEnnemis=0; boolean timerActif=false;

	/**
	 * fInput holds the dropped file's bytes, and every generator reads it through val. putX and
	 * putY give the drop point, and nPret tells drawTiles whether tiles may be drawn.
	 */
	byte fInput[]; float putX; float putY; boolean nPret; String nomOrig;

	//---------------------TILES---------------------//

	int nbTX; int nbTY; int nbTiles; Tiles tile[][]; int tDX; int tDY; int tAX; int tAY; float tM;

	//---------------------TOWERS---------------------//

	Towers tower[]; int nbTowers;

	/**
	 * Only enemies up to the last released index are moved and drawn; dead or finished ones are
	 * skipped.
	 */
	public void gereEnnemis() {
		for (int i=0;i<=ennemiI;i++) {
			if (ennemi[i].getactif()) { ennemi[i].followPath(); ennemi[i].dessine(); }
		}
	}

	/**
	 * One walker on the path. viseX and viseY name the grid cell it is heading for, and x and y
	 * hold its pixel position.
	 */
	class Ennemis {
		int nb; float speed; float vie; float vieMax; float x; float y; float d; float teinte; boolean actif=false;
		int viseX; int viseY;

		Ennemis(int nb, float speed, float vie) {
			this.nb=nb; this.speed=speed; this.vie=vie; this.vieMax=vie;
		}
		public float getx() {
			return x;
		}
		public float gety() {
			return y;
		}
		public void setvise(int viseX, int viseY) {
			this.viseX=viseX; this.viseY=viseY;
		}
		public boolean getactif() {
			return actif;
		}
		public void setactif(boolean actif) {
			this.actif=actif;
		}
		public void setteinte(float teinte) {
			this.teinte=teinte;
		}
		public void setposition(float x, float y) {
			this.x=x; this.y=y;
		}
		/**
		 * A kill gives one point of score and one coin, and the enemy stops being updated or
		 * targeted.
		 */
		public void souffre(float damage) {
			this.vie-=damage;
			if (vie<=0) {
				score++; monnaie++; actif=false;
			}
		}
		/**
		 * On a tile's centre, the walker reads that tile's direction type (1 right, 2 up, 3 left,
		 * 4 down) and moves its target one cell. The end tile's type 5 changes nothing.
		 */
		public void followPath() {
			if (x==tile[viseX][viseY].getx()&&y==tile[viseX][viseY].gety()) {
				if (tile[viseX][viseY].gett()==1) {	
					viseX++;
				} else if (tile[viseX][viseY].gett()==2) {
					viseY--;
				} else if (tile[viseX][viseY].gett()==3) {
					viseX--;
				} else if (tile[viseX][viseY].gett()==4) {
					viseY++;
				} 
			} else {
				// Each axis moves at most speed pixels per frame. Once the gap is no larger than
				// speed, the clamp returns the exact gap and the walker lands on the centre, which
				// the equality test above relies on.
				x+=constrain(tile[viseX][viseY].getx()-x,-speed,speed);
				y+=constrain(tile[viseX][viseY].gety()-y,-speed,speed);
			} 
			// Reaching the end tile's centre costs the player one life and removes the walker.
			if (x==tile[tAX][tAY].getx()&&y==tile[tAX][tAY].gety()) {
				vies--;
				actif=false;
			}
		}
		public void dessine() {
			noStroke(); fill(teinte,128,128);
			// The size shrinks with health, from two thirds of a tile at full health down to a
			// quarter of a tile near death.
			float radius=map(vie/vieMax,0,1,tM*1/4,tM*2/3);
			ellipse(x,y,radius,radius); 
		}
	}

	/**
	 * Every enemy is derived from the dropped bytes, so the same file always gives the same wave.
	 */
	public void genereE() {
		float[] rand=val(2,0,1);
		// The wave size runs from 20 to 59: rand is below 1, so the map stays below 60 before the
		// floor.
		int nbEnnemis=floor(map(rand[0],0,1,20,60));
		int teinte=floor(map(rand[1],0,1,0,256));
		// A single list of 2×nbEnnemis values, each below 0.11: the first half becomes speed steps
		// and the second half health steps.
		float[] listF=val(nbEnnemis*2,0,0.11f);
		float[] speed=subset(listF,0,nbEnnemis);
		speed[0]=1;
		// Taking prefix sums with the first step forced to 1 makes each enemy at least as fast as
		// the one before. For example, steps [1,0.05,0.10] give speeds [1,1.05,1.15].
		speed=incremF(speed);
		float[] vie=subset(listF,nbEnnemis,nbEnnemis);
		vie[0]=1;
		vie=incremF(vie);

		// All enemies start inactive on the start tile's centre, aimed at that tile, so their
		// first followPath step reads its direction.
		ennemi = new Ennemis[nbEnnemis];
		for (int i=0;i<nbEnnemis;i++) {
			ennemi[i] = new Ennemis(i,speed[i],vie[i]*10000);
			ennemi[i].setteinte(teinte);
			ennemi[i].setposition(tile[tDX][tDY].getx(),tile[tDX][tDY].gety());
			ennemi[i].setvise(tDX,tDY);
		}
		this.nbEnnemis=nbEnnemis;
	}

	/**
	 * Starting from timer=1, the first enemy comes out on the second active frame. After that, the
	 * counter goes 100 down to -1, so one enemy every 101 frames, about 4 s at 25 fps.
	 */
	public void timer() {
		if (timerActif) {
			timer--;
			if (timer<0) {
				timer=100;
				if (ennemiI<nbEnnemis-1) {
					ennemiI++; ennemi[ennemiI].setactif(true);
				}
			}
		}
	}


	/**
	 * Works for both file drops and URL drops, because loadBytes accepts either a path or a URL.
	 */
	public void dropEvent(DropEvent theDropEvent) {

		// While the level is not confirmed, the map is about to be rebuilt, so drawing of tiles
		// stops until nPret is set back to true at the end.
		if (!niveauOk) nPret=false;

		int length;
		if (theDropEvent.isURL()) {
			nomOrig=theDropEvent.url(); 
		}

		if (theDropEvent.isFile()) {
			nomOrig=theDropEvent.filePath(); 
		}

		fInput=loadBytes(nomOrig);
		if (fInput==null) { nPret=true; return; } // unreadable: the level stays as it was
		// Keeps only the text after the last backslash. For example, "C:\\music\\a.wav" becomes
		// "a.wav"; a name with no backslash is left whole.
		length=nomOrig.length();

		// garde seulement le nom après le dernier '\'
		boolean flag=false;
		while (!flag) {
			if (length-1<0) flag=true;
			else if (nomOrig.charAt(length-1)=='\\') { nomOrig=nomOrig.substring(length,nomOrig.length()); flag=true; }
			length--;
		}
		// The drop point decides where genereD puts a new tower project.
		putX=theDropEvent.x();
		putY=theDropEvent.y();
		traiteDrops();
		nPret=true;

	}


	/**
	 * There are three paths. Before play is pressed, each drop replaces the whole level. During
	 * play, a drop creates a tower project. After a win or loss, the drop starts a fresh level
	 * that still needs play to be pressed.
	 */
	public void traiteDrops() {
		if (!perdu&&!gagne) {
			// Order matters: genereT fills the 50×50 grid, recentreMap shrinks the grid onto the
			// path and sets the start and end, and genereE places enemies on the new start tile.
			if (!niveauOk) {
			exportFait=false;
			initTiles();
			genereT();
			recentreMap();
			setSeqBase();
			genereE();
			} else {
			genereD();
			}
		}else{
			// Score is kept after a win and cleared after a loss. Money and lives are raised back
			// to the starting 10 and 20 but are never lowered.
			if (perdu) score=0;
			resetFin();
			if (monnaie<10) monnaie=10;
			if (vies<20) vies=20;
			exportFait=false;
			perdu=false; gagne=false; niveauOk=false;
			initTiles();
			genereT();
			recentreMap();
			setSeqBase();
			genereE();
		}
	}

	/**
	 * Cuts the bytes into nb equal pieces of floor(length/nb) bytes each, sums each piece as
	 * unsigned values, and maps the sum modulo 256 onto [min,max). For example, 5 bytes with nb 2
	 * use bytes 0–1 and 2–3 and ignore byte 4.
	 */
	public float[] val(int nb, float min, float max) {
		float[] val = new float[nb];
		// When the file has fewer bytes than nb, every piece is empty and every value equals min.
		int fgmSize=floor(fInput.length/nb);
		for (int i=0;i<nb;i++) {
			val[i]=0;
			for (int j=0;j<fgmSize;j++) {
				// Adding 128 moves Java's signed bytes, -128 to 127, into 0 to 255.
				val[i]=val[i]+(fInput[j+i*fgmSize]+128);
			}
			// The result never reaches max, because the sum modulo 256 is at most 255. For
			// example, 255 with range [0,1) gives about 0.996.
			val[i]=map(val[i]%256,0,256,min,max);  
		}
		return val;
	}

	// valeur entière
	public int[] valI(int nb, float min, float max) {
		int[] valI = new int[nb];
		for (int i=0;i<nb;i++) {
			// Asking for max+1 and taking the floor gives whole numbers from min to max inclusive;
			// valI(n,1,4) gives values 1 to 4. With nb 0, the loop does not run and val is never
			// called.
			valI[i]=floor(val(nb,min,max+1)[i]);
		}
		return valI;
	}



	//----------------------------OSC---------------------------//


	OscP5 oscP5;

	/**
	 * Destination of every OSC message below; each one carries an address pattern followed by its
	 * arguments.
	 */
	NetAddress myRemoteLocation;


	/**
	 * setSK, setSS and setSH each send one list of whole numbers, in order, as the arguments of a
	 * single message.
	 */
	public void setSK(int[] sk) {
		OscMessage myMessage = new OscMessage("/setSK");
		for (int i=0;i<sk.length;i++) myMessage.add(sk[i]);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	public void setSS(int[] ss) {
		OscMessage myMessage = new OscMessage("/setSS");
		for (int i=0;i<ss.length;i++) myMessage.add(ss[i]);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	public void setSH(int[] sh) {
		OscMessage myMessage = new OscMessage("/setSH");
		for (int i=0;i<sh.length;i++) myMessage.add(sh[i]);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	public void resetSeqBase(int set) {
		OscMessage myMessage = new OscMessage("/resetSB");
		myMessage.add(set);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	/**
	 * The tempo is sent as a whole number of milliseconds; the fraction is dropped.
	 */
	public void setTempo(float msTime) {
		OscMessage myMessage = new OscMessage("/setTempo");
		myMessage.add((int) msTime);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	/**
	 * The three values are truncated to whole numbers before sending.
	 */
	public void setPropBase(float var, float grow, float freq) {
		OscMessage myMessage = new OscMessage("/setPropBase"); 
		myMessage.add((int) var);
		myMessage.add((int) grow);
		myMessage.add((int) freq);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	public void setNewNote(int noteNo,float noteF,float notePan) {
		OscMessage myMessage = new OscMessage("/setNewNote"); 
		myMessage.add(noteNo);
		myMessage.add(noteF);
		myMessage.add(notePan);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	public void playEffect(int eff) {
		OscMessage myMessage = new OscMessage("/playEffect"); 
		myMessage.add(eff);
		oscP5.send(myMessage, myRemoteLocation); 
	}

	/**
	 * on is 1 to start the laser sound and 0 to stop it. laserNo is a voice number from 0 to 7,
	 * given out in turn by Towers.tue.
	 */
	public void playLaser(float freq, float pan, int on, int laserNo) {
		OscMessage myMessage = new OscMessage("/playLaser"); 
		myMessage.add(freq);
		myMessage.add(pan);
		myMessage.add(on);
		myMessage.add(laserNo);
		oscP5.send(myMessage, myRemoteLocation); 
	}



	/**
	 * One grid cell. t is its type: 0 empty, 1–4 a path step right, up, left or down, 5 the path's
	 * end, and 6 a tower pad. x and y give the pixel centre, and cX and cY the grid index.
	 */
	class Tiles {
		int cX; int cY; float x; float y; int t; int nb; boolean depart=false; float teinte;
		Tiles(float x, float y, int cX, int cY) {
			this.x=x; this.y=y;  this.cX=cX;  this.cY=cY;
		}
		public float getx() {
			return x;
		}
		public float gety() {
			return y;
		}
		public void setteinte(float teinte) {
			this.teinte=teinte;
		}
		public float getteinte() {
			return teinte;
		}
		public void setdepart(boolean depart) {
			this.depart=depart; 
		}
		public boolean getdepart() {
			return depart;
		}
		public void sett(int t) {
			this.t=t;
		}
		public int gett() {
			return t;
		}
		public void dessine() {
			// The line is a third as thick as the sum of a tile's width and height, so path
			// segments overlap into a continuous band.
			strokeWeight((tX()+tY())/3);
			if (t==1||t==2||t==3||t==4) stroke(teinte,64,64);
			if (t==5) stroke(teinte,64,128);
			if (depart)  stroke(teinte,64,128);
			// Each path segment runs from this centre to the centre of the next tile, which is
			// exactly tX() or tY() pixels away.
			if (t==1) line(x,y,x+tX(),y);
			if (t==2) line(x,y,x,y-tY());
			if (t==3) line(x,y,x-tX(),y);
			if (t==4) line(x,y,x,y+tY());
			if (t==5) point(x,y);
		}
		/**
		 * Pads are drawn as squares two thirds of a tile wide; the picked pad also gets a
		 * full-tile outline.
		 */
		public void dessinePave() {
			if (t==6) { 
				noFill(); 
				stroke(128,0,64); 
				strokeWeight(tM/5); 
				rect(x-tX()/3,y-tY()/3,tX()*2/3,tY()*2/3);
				if (cX==selectX&&cY==selectY) {
					strokeWeight(1);
					stroke(16,192,192);
					noFill();
					rect(x-tX()/2,y-tY()/2,tX(),tY());
				}
			}
		}
		/**
		 * While a project is pending, empty cells get a green-cyan wash and every other cell a red
		 * wash, so the player can see where the footprint fits.
		 */
		public void indicLibre() {
			if (niveauOk) {
				noStroke();
				if (t==0) fill(144,256,256,32); else fill(16,256,256,32);
				rect(x-tX()/2,y-tY()/2,tX(),tY());
			}
		}
	}


	/**
	 * Resets to a 50×50 grid laid over the whole window, each tile centre half a tile in from its
	 * cell's corner.
	 */
	public void initTiles() {
		//initialisation des tiles
		nbTX=50; nbTY=50;
		nbTiles=nbTX*nbTY;
		tile = new Tiles[nbTX][nbTY];
		for (int i=0;i<nbTX;i++) {
			for (int j=0;j<nbTY;j++) {
				tile[i][j] = new Tiles((float) i*width/nbTX+mX(),(float) j*height/nbTY+mY(),i,j);
			}
		}
	}




	/**
	 * Draws a self-avoiding path from a start chosen in the middle third of the grid. The file's
	 * size sets the range of possible path lengths.
	 */
	public void genereT() {
		float[] rand=val(4,0,1);
		float nbTM=constrain(map(fInput.length,100,1000000,50,200),10,500); // nb min de tiles en fonction de la taille du fichier
		float nbTMax=constrain(map(fInput.length,1000,1000000,100,500),10,500); // nb max de tiles suivant la taille du fichier
		// nbTX*1/3 is computed in whole numbers, so with 50 tiles the start column runs from 16 to
		// 32.
		int tilex=floor(map(rand[1],0,1,nbTX*1/3,nbTX*2/3));
		int tiley=floor(map(rand[2],0,1,nbTY*1/3,nbTY*2/3));
		// For example, a 100,000-byte file gives bounds of about 65 and 140, so the path tries to
		// grow to between 65 and 139 steps.
		int nbTiles=floor(map(rand[0],0,1,nbTM,nbTMax));  
		float teinte=floor(map(rand[3],0,1,0,256));

		for (int i=0;i<nbTX;i++) {
			for (int j=0;j<nbTY;j++) {
				tile[i][j].sett(0);
				tile[i][j].setteinte(teinte);
			}
		}

		// One direction per intended step, from 1 to 4, all taken from the bytes.
		int directions[]=valI(nbTiles,1,4);

		// trace le chemin depuis le départ; après 4 directions refusées, le chemin s'arrête
		int tx=tilex; int ty=tiley; int n=0; int essais=0;
		// The start flag is kept while the tile's type is overwritten, so recentreMap can still
		// find the start.
		tile[tx][ty].setdepart(true);
		while (n<nbTiles) {
			tile[tx][ty].sett(directions[n]);
			// The last step's tile becomes the end tile (5). A failed move on that step sets the
			// direction again, and the tile is turned back into 5.
			if (n==nbTiles-1) tile[tx][ty].sett(5);
			if (verifT(tx,ty,directions[n])) {
				if (directions[n]==1) tx++;
				if (directions[n]==2) ty--;
				if (directions[n]==3) tx--;
				if (directions[n]==4) ty++;
				n++;
				essais=0;
			} else {
				essais++;
				// A blocked direction turns to the next one: 1→2→3→4, and 4→0 is lifted to 1. So
				// four failures in a row cover every direction.
				directions[n]=max((directions[n]+1)%5,1);
				// When all four directions are blocked, the path ends early here, and this tile
				// becomes the goal.
				if (essais>3) { tile[tx][ty].sett(5); n=nbTiles; }
			}
		}

	}

	/**
	 * True when moving from (x,y) in direction t stays inside the grid and lands on an empty cell.
	 */
	public boolean verifT(int x, int y, int t) {  // détecteur de collision

		boolean ok=true;

		if (t==1) {
			if (x+1>=nbTX) { ok=false; }
			else {
				if (tile[x+1][y].gett()!=0) ok=false;
			}
		}
		if (t==2) {
			if (y-1<0) { ok=false; }
			else {
				if (tile[x][y-1].gett()!=0) { ok=false; }
			}
		}
		if (t==3) {
			if (x-1<0) { ok=false; }
			else {
				if (tile[x-1][y].gett()!=0) { ok=false; }
			}
		}
		if (t==4) {
			if (y+1>=nbTY) { ok=false; }
			else {
				if (tile[x][y+1].gett()!=0) { ok=false; }
			}
		}  

		return ok;

	}





	public void recentreMap() {

		// Marks the map as viable when the grid has more than two columns.
		if (tile.length>2) nViable=true; else nViable=false;

		// Finds the box around every non-empty tile, with a three-tile margin clamped to the grid.
		// The start tile is always non-empty, so all four bounds are found.
		int minX=-1; int minY=-1; int maxX=-1; int maxY=-1;
		boolean flag=false;
		for (int i=0;i<nbTX&&flag==false;i++) { for (int l=0;l<nbTY&&flag==false;l++) {
				if (tile[i][l].gett()!=0) { minX=constrain(i-3,0,nbTX-1); flag=true; }
			}
		}
		flag=false;
		for (int l=0;l<nbTY&&flag==false;l++) { for (int i=0;i<nbTX&&flag==false;i++) {
				if (tile[i][l].gett()!=0) { minY=constrain(l-3,0,nbTY-1); flag=true; }
			}
		}
		flag=false;
		for (int i=nbTX-1;i>=0&&flag==false;i--) { for (int l=nbTY-1;l>=0&&flag==false;l--) {
				if (tile[i][l].gett()!=0) { maxX=constrain(i+3,0,nbTX-1); flag=true; }
			}
		}
		flag=false;
		for (int l=nbTY-1;l>=0&&flag==false;l--) { for (int i=nbTX-1;i>=0&&flag==false;i--) {
				if (tile[i][l].gett()!=0) { maxY=constrain(l+3,0,nbTY-1); flag=true; }
			}
		}
		// Copies each row array first, so that old tiles can still be read while the same slots
		// are overwritten with new ones.
		Tiles tObs[][]=new Tiles[tile.length][]; for (int k=0;k<tile.length;k++) tObs[k]=tile[k].clone();
		// The grid shrinks to the box and is then spread across the whole window, which zooms in
		// on the path. For example, columns 20–30 give minX 17, maxX 33, nbTX 17, and tiles about
		// 29 pixels wide.
		nbTX=maxX-minX+1;
		nbTY=maxY-minY+1;
		nbTiles=nbTX*nbTY;
		float offX=(float) width/(nbTX*2); float offY=(float) height/(nbTY*2);
		for (int i=0;i<nbTX;i++) {
			for (int l=0;l<nbTY;l++) {
				tile[i][l] = new Tiles((float) i*width/nbTX+offX,(float) l*height/nbTY+offY,i,l);
				tile[i][l].sett(tObs[i+minX][l+minY].gett());
				tile[i][l].setdepart(tObs[i+minX][l+minY].getdepart());
				tile[i][l].setteinte(tObs[i+minX][l+minY].getteinte());
				// The start and end grid positions are found again in the new indexes for genereE
				// and Ennemis.followPath.
				if (tile[i][l].getdepart()) { tDX=i; tDY=l; }
				if (tile[i][l].gett()==5) { tAX=i; tAY=l; }
			}
		}
		// tM is the average tile size in pixels and sets the enemy size, tower ranges and stroke
		// widths.
		tM=(width/nbTX+height/nbTY)/2;
		// There is room for one tower per cell; towerI wraps at this capacity.
		nbTowers=nbTX*nbTY;
		tower = new Towers [nbTowers];
	}

	/**
	 * Three counts from 0 to 16 set the lengths of the three lists of whole numbers sent to the
	 * sound side. A count of 0 sends an empty message.
	 */
	public void setSeqBase() {
		int[] valuesI=valI(3,0,16);
		int[] sk=valI(valuesI[0],0,16);
		int[] ss=valI(valuesI[1],0,16);
		int[] sh=valI(valuesI[2],0,16);
		// The reset is sent first, so the lists, tempo and settings that follow apply to the new
		// level.
		resetSeqBase(1);
		setSK(sk);
		setSS(ss);
		setSH(sh);
		setTempo(val(1,100,300)[0]);  
		float propBase[]=val(3,0,1);
		setPropBase(map(propBase[0],0,1,500,2000),map(propBase[1],0,1,500,2000),
		map(propBase[2],0,1,1,300));
	}

	public void drawTiles() {
		//dessin des tiles 
			pushMatrix();
			// Before play is pressed, the map is shown as a preview at half size in the middle of
			// the window.
			if (!niveauOk) { translate(width/4,height/4); scale(0.5f,0.5f); }
			// Nothing is drawn while a drop is being processed; nPret is false from the start of
			// dropEvent until traiteDrops returns.
			if (nPret) {
				for (int i=0;i<nbTX;i++) {
					for (int j=0;j<nbTY;j++) {
						tile[i][j].dessinePave();
					}
				}
				for (int i=0;i<nbTX;i++) {
					for (int j=0;j<nbTY;j++) {
						tile[i][j].dessine();
					}
				}
				// The end and start tiles are drawn again last, so their lighter stroke sits above
				// the segments next to them.
				tile[tAX][tAY].dessine();
				tile[tDX][tDY].dessine();
			}
			popMatrix();
	}

	public void indicLibres() {
		if (tProj.getactive()) {
			for (int i=0;i<nbTX;i++) {
				for (int j=0;j<nbTY;j++) {
					tile[i][j].indicLibre();
				}
			}
		}
	}

	/**
	 * Width and height of one tile for the current grid size.
	 */
	public float tX() {
		return (float) width/nbTX;
	}

	public float tY() {
		return (float) height/nbTY;
	}

	/**
	 * Half a tile: the offset from a cell's corner to its centre.
	 */
	public float mX() {
		return (float) width/(nbTX*2);
	}

	public float mY() {
		return (float) height/(nbTY*2);
	}

	public void selectionT() {
	}



	//---------------------TOWERS---------------------//


	int towerI=0; TowerProject tProj=new TowerProject(false); int sonLaserNo=0;

	/**
	 * A tower waiting to be placed, with a 3×3 footprint. In tstM, index i stands for the cell at
	 * column offset i%3-1 and row offset i/3-1; for example, 0 is up-left and 5 is right.
	 * vraieTour is the cell that gets the actual tower.
	 */
	class TowerProject {
		boolean active; float x; float y; float range; float dmg; float teinte; int cible; boolean tstM[]; 
		int vraieTour; String nomOrig; int noteNo;  float noteFreq; float notePan;
		TowerProject(float x, float y, float range, float dmg, boolean tstM[], int vraieTour, String nomOrig, int noteNo, float noteFreq, float notePan) {
			// Hue falls as damage rises: damage 50 gives 100 and damage 75 gives 50, so the
			// strongest towers are the reddest.
			this.x=x; this.y=y; this.range=range; this.dmg=dmg; teinte=(100-dmg)*2; this.tstM=tstM;
			this.active=true;
			this.vraieTour=vraieTour;
			this.nomOrig=nomOrig;
			this.noteNo=noteNo; this.noteFreq=noteFreq; this.notePan=notePan;
		}
		/**
		 * Gives an empty, inactive project, so tProj is never null before the first tower drop.
		 */
		TowerProject(boolean active) {
			this.active=active;
		}
		public void setactive(boolean active) {
			this.active=active;
		}
		public boolean getactive() {
			return active;
		}
		public void dessine() {
			// The project snaps to the centre of the tile under the mouse every frame.
			x=tile[nTX()][nTY()].getx();
			y=tile[nTX()][nTY()].gety();
			for (int i=0;i<9;i++) {
				pushMatrix();
				translate((i%3-1)*tX()+x,(floor(i/3)-1)*tY()+y);
				if (tstM[i]) {
					noFill(); 
					stroke(128,0,64); 
					strokeWeight(tM/5); 
					rect(-tX()/3,-tY()/3,tX()*2/3,tY()*2/3);
					// A cross marks each footprint cell that is inside the grid but already taken.
					if (nTX()+i%3-1<nbTX&&nTX()+i%3-1>=0&&nTY()+floor(i/3)-1<nbTY&&nTY()+floor(i/3)-1>=0) {
						if (tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gett()!=0) {
							noFill(); 
							stroke(0,192,192); 
							strokeWeight(tM/6); 
							line(-10,-10,10,10);
							line(10,-10,-10,10);
						}
					}
				} if (i==vraieTour) {
					noFill(); 
					stroke(teinte,128,128); 
					strokeWeight(tM/6); 
					rect(-tX()*1/5,-tY()*1/5,tX()*2/5,tY()*2/5);
					noStroke(); 
					fill(teinte,128,128,32); 
					ellipse(0,0,range*2,range*2); 
				}
				popMatrix();
			}
		}
		/**
		 * Places the project only if every footprint cell is inside the grid and empty; otherwise
		 * nothing changes and the project stays active.
		 */
		public void confirm() {
			boolean ok=true; 
			for (int i=0;i<9;i++) {
				if (tstM[i]) {
					if (nTX()+i%3-1>=0&&nTX()+i%3-1<=nbTX-1&&nTY()+floor(i/3)-1>=0&&nTY()+floor(i/3)-1<=nbTY-1) { 
						if (tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gett()!=0) {
							ok=false;
						}
					}else ok=false;
				}
			}
			if (ok) {
				for (int i=0;i<9;i++) {
					// Every footprint cell becomes a pad, and no path tile or other pad can be
					// used again.
					if (tstM[i]) tile[nTX()+i%3-1][nTY()+floor(i/3)-1].sett(6);
					if (i==vraieTour) {
						tile[nTX()+i%3-1][nTY()+floor(i/3)-1].sett(6);
						// A tower entry can already sit on this cell when its pad was cleared with
						// the destroy button, because that resets the tile to 0 but leaves the
						// Towers entry in place.
						boolean free=true; int existT=0;
						for (int t=0;t<towerI;t++) {
							if (tower[t].gettX()==nTX()+i%3-1&&tower[t].gettY()==nTY()+floor(i/3)-1) {
								free=false; existT=t; 
							}
						}
						if (!free) { 
							// On that cell, the old entry is replaced by one with the larger of
							// the new value and the old value plus one, for both range and damage,
							// and the two file names are joined with "+".
							float newDmg=tower[existT].getdmg()+1;
							float newRange=tower[existT].getrange()+1;
							String newName=tower[existT].getnomOrig();
							tower[existT] = new Towers(existT,tile[nTX()+i%3-1][nTY()+floor(i/3)-1].getx(),
							tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gety(),max(range,newRange),max(dmg,newDmg),nTX()+i%3-1,nTY()+floor(i/3)-1,
							newName+"+"+nomOrig,noteFreq);
							setNewNote(noteNo,noteFreq,notePan);
							playEffect(1);
						} else {
							tower[towerI] = new Towers(towerI,tile[nTX()+i%3-1][nTY()+floor(i/3)-1].getx(),
							tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gety(),range,dmg,nTX()+i%3-1,nTY()+floor(i/3)-1,nomOrig,noteFreq);
							setNewNote(noteNo,noteFreq,notePan); 
							playEffect(1);
							// towerI is both the next free slot and the number of towers that
							// loops visit.
							towerI=(towerI+1)%nbTowers;
						}
						comment[2].use();
					} 
				} 
				active=false; 
			}
		}
	}

	/**
	 * A placed tower. rangeBonus is recomputed every frame from the nearby towers; cible is the
	 * index of the enemy being fired at.
	 */
	class Towers {
		int nb; float x; float y; float range; float dmg; float teinte; int cible; float rangeBonus; int tX; int tY; String nomOrig; boolean tuer=false; 
		float freq; int laserNo;
		Towers(int nb, float x, float y, float range, float dmg, int tX, int tY, String nomOrig, float freq) {
			// The hue is clamped because merged towers can pass 100 damage, which would make
			// (100-dmg)*2 negative.
			this.nb=nb; this.x=x; this.y=y; this.range=range; this.dmg=dmg; teinte=constrain((100-dmg)*2,0,255); this.tX=tX; this.tY=tY; this.nomOrig=nomOrig;
			this.freq=freq;
		}
		public int gettY() {
			return tY;
		}
		public int gettX() {
			return tX;
		}
		public String getnomOrig() {
			return nomOrig;
		}
		public float getx() {
			return x;
		}
		public float gety() {
			return y;
		}
		public float getrange() {
			return range;
		}
		public float getdmg() {
			return dmg;
		}
		public float getrangeBonus() {
			return rangeBonus;
		}
		public void setrangeBonus(float rangeBonus) {
			this.rangeBonus=rangeBonus;
		}
		/**
		 * The disc's radius is range plus the current bonus, so it shows the real reach.
		 */
		public void dessine() {
			pushMatrix(); 
			translate(x,y); 
			noFill(); 
			stroke(teinte,128,128); 
			strokeWeight(tM/6); 
			rect(-tX()*1/5,-tY()*1/5,tX()*2/5,tY()*2/5);
			noStroke(); 
			fill(teinte,128,128,32); 
			ellipse(0,0,(range+rangeBonus)*2,(range+rangeBonus)*2); 
			popMatrix(); 
		}
		/**
		 * The name box starts half a tile up and to the left of the tower and is three tiles wide
		 * and five tall.
		 */
		public void indicOrig() {
			fill(0,16);
			rect(0,0,width,height);
			noStroke();
			fill(teinte,255,255);
			text(nomOrig,x-tX()/2,y-tY()/2,tX()*3,tY()*5);
		}
		public boolean gettuer() {
			return tuer;
		}
		public int getlaserNo() {
			return laserNo;
		}
		/**
		 * Damage is applied every frame while the target stays in reach. At 25 fps, a tower with
		 * 75 damage deals 1875 per second, against enemies with at least 10,000 health.
		 */
		public void tue() {
			if (longueur(ennemi[cible].getx(),ennemi[cible].gety(),x,y)<=range+rangeBonus&&ennemi[cible].actif) {
				// The sound starts only when firing begins, and it takes the next of eight voices
				// in turn.
				if (!tuer) { laserNo=sonLaserNo; playLaser(freq*32,x/width,1,laserNo); tuer=true; sonLaserNo=(sonLaserNo+1)%8; };
				stroke(teinte,64,192,64);
				strokeWeight(3);
				line(x,y,ennemi[cible].getx(),ennemi[cible].gety());
				stroke(teinte,128,224,64);
				strokeWeight(1);
				line(x,y,ennemi[cible].getx(),ennemi[cible].gety());
				ennemi[cible].souffre(dmg);
			} else {
				// When firing stops, the sound is turned off only if no other firing tower still
				// shares the same voice.
				if (tuer) { tuer=false; boolean alone=true; for (int t=0;t<towerI;t++) {
						if (tower[t].getlaserNo()==laserNo&&tower[t].gettuer()) {
							alone=false;
						}
					}
					if (alone) playLaser(freq*32,x/width,0,laserNo); }
						// Picks the farthest live enemy that is still in reach. If none is in
						// reach, cible stays 0 and the next frame checks again.
						int best=0; float bestD=0;
				for (int e=0;e<nbEnnemis;e++) {
					if (longueur(ennemi[e].getx(),ennemi[e].gety(),x,y)<=range+rangeBonus&&
							ennemi[e].actif&&longueur(ennemi[e].getx(),ennemi[e].gety(),x,y)>bestD) { best=e;
							bestD=longueur(ennemi[e].getx(),ennemi[e].gety(),x,y); }
							cible=best;
				}
			}
		}
		/**
		 * For every other tower within this one's current reach, adds a fifth of that reach to the
		 * other's bonus. Bonuses given earlier in the loop count toward later ones; for example,
		 * reach 30 gives a neighbour +6.
		 */
		public void cRangeBonus() {
			for (int i=0;i<towerI;i++) {
				if (i!=nb) {
					if (longueur(x,y,tower[i].getx(),tower[i].gety())<range+rangeBonus) {
						tower[i].setrangeBonus(tower[i].getrangeBonus()+(range+rangeBonus)/5);
						comment[4].use();
					}
				}
			}
		}
	}



	public void genereD() {
		// Finds the grid cell under the drop point, and the project is placed at that cell's
		// centre.
		int tileX=floor(putX/width*nbTX); int tileY=floor(putY/height*nbTY);
		putX=tile[tileX][tileY].getx(); putY=tile[tileX][tileY].gety();
		float[] rand=val(2,0,1);
		// Range runs from one to two tile sizes and damage from 50 to 100, both from the bytes.
		float range=map(rand[0],0,1,tM,tM*2);
		float dmg=map(rand[1],0,1,50,100);
		// Stronger towers cover more cells. For example, with tM 20, range 30 and damage 75 give
		// 105 on the scale from 70 to 140, which maps to 5.5, so 5 cells.
		int nbT=constrain(floor(map(range+dmg,50+tM,100+tM*2,1,10)),1,9);
		int viseesI[]=valI(nbT,0,8);
		int vraieTour=5;
		boolean tstM[]= new boolean[9];
		for (int j=0;j<viseesI.length;j++) tstM[j]=false;
		// A cell picked twice moves on to the next index modulo 9, and j-- tries that slot again.
		// The first cell picked becomes the tower's own cell.
		for (int j=0;j<viseesI.length;j++) {
			if (tstM[viseesI[j]]==false) { tstM[viseesI[j]]=true; if (j==0) { vraieTour=viseesI[j]; } }
			else { viseesI[j]=(viseesI[j]+1)%9; j--; }
		}
		// These four checks add the centre cell whenever every marked cell lies in one outer
		// column or one outer row.
		if (tstM[0]==false&&tstM[1]==false&&tstM[3]==false&&tstM[4]==false&&tstM[6]==false&&tstM[7]==false) tstM[4]=true; 
		if (tstM[1]==false&&tstM[2]==false&&tstM[4]==false&&tstM[5]==false&&tstM[7]==false&&tstM[8]==false) tstM[4]=true; 
		if (tstM[0]==false&&tstM[1]==false&&tstM[2]==false&&tstM[3]==false&&tstM[4]==false&&tstM[5]==false) tstM[4]=true; 
		if (tstM[3]==false&&tstM[4]==false&&tstM[5]==false&&tstM[6]==false&&tstM[7]==false&&tstM[8]==false) tstM[4]=true; 
		// The sound note number runs from 0 to 15, the frequency from 0 to 200, and the pan from 0
		// to 1.
		float[] rand2=val(3,0,1);
		int noteNo=floor(rand2[0]*16);
		float noteFreq=rand2[1]*200;
		float notePan=rand2[2];
		tProj=new TowerProject(putX,putY,range,dmg,tstM,vraieTour,nomOrig,noteNo,noteFreq,notePan);  
	}

	/**
	 * Bonuses are rebuilt before any tower draws or fires, so each tower uses this frame's range.
	 */
	public void gereTowers() {
		calculatesRangeBonus();
			for (int i=0;i<towerI;i++) {
				tower[i].dessine(); 
				tower[i].tue(); 
			}
	}

	/**
	 * Clearing all bonuses first keeps them from growing from one frame to the next.
	 */
	public void calculatesRangeBonus() { 
			for (int i=0;i<towerI;i++) {
				tower[i].setrangeBonus(0);
			} for (int i=0;i<towerI;i++) {
				tower[i].cRangeBonus();
			}
	}

	/**
	 * The project is hidden while the mouse is over a bubble, matching the rule that a release
	 * there does not place it.
	 */
	public void gereTProj() {
		if (tProj.getactive()&&!unIA()) { 
			tProj.dessine();
		}
	}

	/**
	 * Returns the running sums of a: b[i] is a[0]+…+a[i]. For example, [1,2,3] gives [1,3,6].
	 */
	public float[] incremF(float a[]) {
		float b[] = new float[a.length];
		for (int i=0;i<b.length;i++) {
			for (int j=i;j>=0;j--) {
				b[i]=b[i]+a[j];
			}
		}
		return b;
	}

	/**
	 * Starts the sketch through Processing by its class name.
	 */
	static public void main(String args[]) {
		PApplet.main(new String[] {  "sketch_080507g" });
	}


	/**
	 * Straight-line distance between two points in pixels.
	 */
	public float longueur(float x1, float y1, float x2, float y2) {
		return sqrt(sq(x2-x1)+sq(y2-y1));
	}
}
