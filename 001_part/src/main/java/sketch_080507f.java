import java.awt.event.KeyEvent;
import java.io.IOException;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PFont;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

public class sketch_080507f extends PApplet {

	//////////////////////////////////////////////////////////////
	// METHODES LIEES A PA5
	//
	///////////////////////
	
	////////////////
	// setup & draw
	//
	public void setup()
	
	{
		size(sizx,sizy); // taille de la fenetre
		smooth(); // vires les aliasings
		frameRate(25); // 25 images/sec
		background(0); // fond noir		
		
		colorMode(HSB); // mode HSB
		
		runtime = Runtime.getRuntime();
		
		//////////
		// OSC
		//
		// connection sur un port donne
		oscP5 = new OscP5(this,12000);
		// Listens for OSC on port 12000 and sends every message to port 12001 on this machine.
		myRemoteLocation = new NetAddress("127.0.0.1",12001); // Pure Data

	    //////////
		// DROP		
		drop=new SDrop(this); // instanciation du drop

		// creation et dessin du dallage de base
		initTiles();
		
		initComments(); // append info
		initInfobulles(); // append bulles
		
		font = loadFont("VisitorTT2BRK-12.vlw"); // police choisie
		textFont(font,12); // application de la police		
	}
	
	public void draw()
	
	{
		background(0); // fond noir
		// The call order is the layer order. Later calls draw on top, so the win or loss overlay
		// comes last and covers everything.
		timer(); // appels les methodes, du haut vers le bas, de la plus basse a la plus haute
					// chaque nom propre a la fonction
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
	
	// simple projet d'appeler Pure Data
	public void ouvrePureData()
	
	{
		String batFichier = dataPath("main.pd");
		String exeFichier = dataPath("pd\\bin\\pd.exe");
		
		// creation de la commande d'ouverture : exe
		String[] patchArray = new String[2];
		// The command array holds the executable and then the patch path. An IOException is only
		// printed.
		patchArray[0] = exeFichier; // l'executable
		patchArray[1] = batFichier;

		// lancement de la commande
		try
		{
			process = runtime.exec(patchArray);
		}
		catch (IOException e)
		{
			println(e);	
		}	
	}
	
	// la methode est appelee a chaque fermeture de la methode pour PA5
	// perso je l'utilise pour resetter les sequences
	public void stop()
	
	{
		// Resets the sequences when the sketch closes.
		resetSeqBase(3);
	}
	
	public void initComments()
	
	// initialise tous les commentaires, en fonction de la langue, anglais ou francais
	// commentB = menus, comment = infobulles
	// NE PAS EN RAJOUTER SINON LE PROG PLANTE SUR LA CLASSE DEFCOMMENT ET LES TABLEAUX INDICES
	
	{		
		if (langue == 0)
		
		// english
		
		{
			commentB[0] = new Comments("Hello, these squares give you informations about the game. You can drag it where you want. F2 switches the language.");
			commentB[1] = new Comments("Press 'play' if this is ok, or drag another file.");
			commentB[2] = new Comments("Put this structure over empty spots. It must not step out of the screen.");
			commentB[3] = new Comments("Right clic to cancel.");
			commentB[4] = new Comments("You loose");
			commentB[5] = new Comments("You won");
			commentB[6] = new Comments("Money = ");
			commentB[7] = new Comments(" Life = ");
			commentB[8] = new Comments("English");		

			comment[0] = new Comments("Prevent the enemies to reach their goal.");
			comment[1] = new Comments("Drag & drop files to build new towers.");
			comment[2] = new Comments("You always get the same tower with the same file.");
			comment[3] = new Comments("Clic on a tile to destruct it.");
			comment[4] = new Comments("When two towers are close enough, their ranges increase.");
			comment[5] = new Comments("Drop a file to begin. Don't drop large files, be patient.");
			comment[6] = new Comments("Red towers are more powerfull than green ones.");
			comment[7] = new Comments("It'll begin right after this.");
			comment[8] = new Comments("You can pay 5$ to destruct it.");
		}
		
		if (langue == 1)
		
		// francais
		
		{
			commentB[0] = new Comments("Bonjour, bienvenue, ces carrés vous donnent des infos, vous pouvez les déplacer en les glissant sur l'écran. F2=changer langue.");
			commentB[1] = new Comments("Si ce niveau vous convient, cliquez sur le bouton 'play' pour confirmer. Sinon, glissez un autre fichier.");
			commentB[2] = new Comments("Posez cette tour sur des emplacements libres. Elle ne doit pas non plus sortir de l'écran.");
			commentB[3] = new Comments("Cliquez droit pour annuler.");
			commentB[4] = new Comments("Perdu");
			commentB[5] = new Comments("Gagné");
			commentB[6] = new Comments("Monnaie = ");
			commentB[7] = new Comments(" Vie = ");
			commentB[8] = new Comments("French");
		
			comment[0] = new Comments("Empêchez les choses d'arriver à destination.");
			comment[1] = new Comments("Glissez des fichiers pour construire des tours.");
			comment[2] = new Comments("Un même fichier donne toujours la même tour.");
			comment[3] = new Comments("Cliquez sur un tile pour le détruire.");
			comment[4] = new Comments("Lorsque deux tours sont proches, elles augmentent mutuellement leur range respectif.");
			comment[5] = new Comments("Pour commencer, glissez un fichier ou un URL n'importe où dans la fenêtre. Le chargement de ce fichier peut prendre un certain temps, soyez patient.");
			comment[6] = new Comments("La couleur d'une tour détermine sa puissance. Les rouges sont plus fortes que les vertes.");
			comment[7] = new Comments("Attention, ça démarrera cash juste après ça. Vous êtes prévenu.");
			comment[8] = new Comments("Vous pouvez payer 5$ pour détruire une tour.");
		}				
	}
	
	// gestion des annonces, à chaque condition correspond un commentaire
	// ne pas oublier qu'on est dans une boucle de dessin
	
	public void gereComments()
	
	{
		// Shown when the third enemy has been released and no tower exists yet.
		if (ennemiI == 2 && towerI == 0) // pas besoin de tourner
		
		{
			comment[1].use();
		}		
	}
	
	// les infobulles contiennent les commentaires. 
	// le constructeur prend la position de l'angle supérieur gauche, 
	// la taille en x , la taille en y et la marge à gauche
	
	public void initInfobulles()
	
	{		
		infobulle[0] = new Infobulles(sizx-20-100,20,100,80,0);
		infobulle[0].setvisible(true);
		infobulle[0].setlabel(commentB[0].getlabel());
		
		infobulle[1] = new Infobulles(20,sizy-20-80,80,80,0);
		infobulle[1].setvisible(true);
		// use() runs first so that defComment holds hint 5 before it is copied into the label.
		comment[5].use();
		infobulle[1].setlabel(defComment);
		
		infobulle[2] = new Infobulles(sizx-20-200,sizy-20-80,150,60,0);
		infobulle[2].setvisible(true);
		infobulle[2].setlabel("");
	}
	
	public void dessineBoutons()
	
	{		
		if (niveauOk == false && nViable == true)
			
		{
			bnOk.setvisible(true);
		}
		
		else
			
		{
			bnOk.setvisible(false);
		}
		
		if (selectX != -1 && selectY != -1 && monnaie >= 5) 
			
		{
			bdTo.setvisible(true);
		}
		
		else
		
		{
			bdTo.setvisible(false);
		}
		
		if (monnaie >= 8)
			
		{
			baVi.setvisible(true);
		}
		
		else
		
		{
			baVi.setvisible(false);
		}		
		
		bnOk.dessine();
		bdTo.dessine();
		baVi.dessine();
	}
	
	public void gereInfobulles()
	
	{
		// l'info 1 change en fonction de la situation
		gereComments();
		
		if (niveauOk == false && nViable == true)
			
		{
			infobulle[0].setlabel(commentB[1].getlabel());
			comment[7].use();
			infobulle[1].setlabel(defComment);
		}
		
		if (niveauOk == true)
		
		{
			if (tProj.getactive() == true)
			
			{
				infobulle[0].setlabel(commentB[2].getlabel());
				infobulle[1].setlabel(commentB[3].getlabel());
			}
			
			else
			{
				infobulle[0].setlabel(commentB[6].getlabel()+monnaie+commentB[7].getlabel()+vies);
				infobulle[1].setlabel(defComment);
			}
		}
		
		// info sur la couleur des tours
		
		if (towerI == 3)
		
		{
			comment[6].use();
			infobulle[1].setlabel(defComment);
		}
		
		// dessin
		
		dessineInfobulles();	
	}
	
	// les infobulles sont deplacables
	// on choisit celle qui est en deplacement et on la deplace
	
	public void dessineInfobulles()
	
	{
		if (bulleEnDepl != -1)
		
		{
			// Moved before drawing, so the dragged bubble follows the mouse in the same frame.
			infobulle[bulleEnDepl].deplace();
		}
		
		for (int i = 0 ; i < infobulle.length ; i++)
		
		{
			infobulle[i].dessine();
		}	
	}
	
	// return true si une infobulle est active
	// utile pour définir si on peut ou pas cliquer sur l'écran dessous
	// utile pour appliquer une boolean sur un autre algo qui nous oblige à cliquer avec le bouton gauche
	
	public boolean unIA()
	
	{
		boolean b = false;
		
		for (int i = 0 ; i < infobulle.length ; i++)
		
		{
			if (infobulle[i].actif() == true)
			
			{
				b = true;
			}
		}
		
		return b;		
	}
	
	// equivalent de unIA pour les boutons
	
	public boolean unBA()
	
	{
		boolean b = false;
		
		if (bnOk.actif() == true)
			
		{
			b = true;
		}
		
		if (bdTo.actif() == true)
			
		{
			b = true;
		}
		
		if (baVi.actif() == true)
			
		{
			b = true;
		}
		
		return b;	
	}
	
	// mousePressed
	
	public void mousePressed()
	
	{		
		if (unBA() == false)
			
		{
			// If several bubbles are under the cursor, the highest index wins. The offset is
			// stored so the bubble does not jump to the cursor while dragged.
			for (int i = 0 ; i < infobulle.length ; i++)
			
			{		
				if (infobulle[i].actif() == true && infobulle[i].getvisible() == true)
				
				{
					bulleEnDepl = i;
					bEDiX = mouseX - infobulle[bulleEnDepl].x;
					bEDiY = mouseY - infobulle[bulleEnDepl].y;
				}
			}	
		}			
		
		if (mouseButton == RIGHT && tProj.getactive() == true)
			
		{
			tProj.setactive(false);
		}	
	}
	
	// mouseReleased
	
	public void mouseReleased()
	
	{
		// Buying a life sits outside the else-if chain below, so it runs alongside any of those
		// branches. 8 money buys 1 life.
		if (baVi.actif() == true)
		
		{			
			monnaie = monnaie - 8;
			vies++;
			playEffect(3);
		}
		
		// Priority order: accept the level, delete the selected paving for 5, place the pending
		// tower, end a bubble drag. Otherwise select the tile under the mouse, and keep the
		// selection only if it is paving (6).
		if (niveauOk == false && nViable == true && bnOk.actif() == true)

		{
			niveauOk = true;
			timerActif = true;
			comment[0].use();
		}

		else
		
		if (selectX != -1 && selectY != -1 && monnaie >= 5 && bdTo.actif() == true)
			
		{
			// Only the tile is cleared. The tower entry stays and is upgraded if a structure is
			// later placed on this tile again.
			tile[selectX][selectY].t = 0;
			monnaie = monnaie - 5;
			selectX = -1;
			selectY = -1;			
			playEffect(2);
		}

		else
		
		if (tProj.getactive() == true && unIA() == false && unBA() == false)

		{
			tProj.confirm();
		}

		else
		
		if (bulleEnDepl != -1)

		{
			bulleEnDepl = -1;
		}

		else

		{
		selectX = nTX();
		selectY = nTY();

			if (tile[selectX][selectY].t != 6)
		
			{
				selectX = -1;
				selectY = -1;
			}
			
			else
			
			{
				comment[8].use();
			}						
		}	
	}
	
	public void keyPressed()
	
	{
		// F1 = afficher origines seulement
		if (keyCode == KeyEvent.VK_F1)
			
		{
			if (origVisibleOn == true)
				
			{
				origVisibleOn = false;
			}
			
			else
				
			if (origVisibleOn == false)
				
			{
				origVisibleOn = true;
			}
		}
		
		// The language only cycles while no viable level exists. initComments
		// rebuilds every hint, so already shown hints can appear again.
		if (keyCode == KeyEvent.VK_F2 && nViable == false) // vires possibilite de changer la langue entrain de jouer
		
		{
			langue++;
			langue = langue%nbLangues;
			initComments(); // append info
			infobulle[0].setlabel(commentB[8].getlabel());
			infobulle[1].setlabel(commentB[8].getlabel());
		}	
	}
	
	// on affiche les indices des origines seulement
	// attention, ça ne se déclenche qu'en image par image
	
	public void origVisible()
	
	{
		if (origVisibleOn == true)
			
		{
			noStroke();
			
			for (int i = 0 ; i < towerI ; i++) {tower[i].indicOrig();}
		}
	}
	
	// calculatrice des tiles indicées par la souris
	
	public int nTX()
	
	{
		// Mouse column, clamped so a cursor on the last pixel row or column still maps to a valid
		// tile. Example: mouseX 499, width 500, nbTX 20 gives floor(19.96) = 19.
		return constrain(floor(mouseX/ ((float) width) * nbTX),0,nbTX-1);
	}
	
	public int nTY()
	
	{
		return constrain(floor(mouseY/ ((float) height) * nbTY),0,nbTY-1);
	}
	
	// service après vente avec possibilité de vie négative OU tous les ennemis sont éliminés
	
	public void perdgagne()
	
	{
		if (vies < 0)
			
		{
			perdu = true;
			resetSeqBase(1);
			noStroke();
			fill(0,128);
			rect(0,0,width,height);
			fill(255);
			text(commentB[4].getlabel(),width/2,height/2);
		}
		
		// Winning requires that the last enemy has been released and that none is still active.
		// Losing needs vies below 0, so at 0 lives play continues. Both overlays and the reset
		// message repeat every frame while the condition holds.
		if (ennemiI == nbEnnemis-1)
			
		{
			int c = 0;
			
			for (int i = 0 ; i < nbEnnemis ; i++)
				
			{
				if (ennemi[i].getactif() == true)
					
				{
					c = 1;
				}
			}
			
			if (c == 0 && vies >= 0 && niveauOk == true)
				
			{
				gagne = true;
				resetSeqBase(1);
				noStroke();
				fill(0,128);
				rect(0,0,width,height);
				fill(255);
				text(commentB[5].getlabel(),width/2,height/2);
			}
		}		
	}
	
	// on traite les actions des ennemis
	
	public void gereEnnemis()
	
	{
		// ennemiI starts at -1, so nothing moves before the first release. Only enemies released
		// so far are updated.
		for (int i = 0 ; i <= ennemiI ; i++)
		
		{
			if (ennemi[i].getactif() == true)
			
			{
				ennemi[i].followPath();
				ennemi[i].dessine();
			}
		}	
	}
	
	// création d'ennemis
	
	public void genereE()
	
	{
		float[] valeurs = val(2,0,1);
		// Between 50 and 59 enemies, one hue for the whole wave, all placed on the start tile and
		// aiming at it.
		int nb = floor(map(valeurs[0],0,1,50,60));
		int teinte = floor(map(valeurs[1],0,1,0,256));
				
		valeurs = val(nb*2,0,0.11f);
		// The first nb values become speeds and the next nb become lives. Forcing element 0 to 1
		// and then taking prefix sums makes both grow with the enemy index. Example: {1,0.05,0.1}
		// gives speeds {1,1.05,1.15}. Lives are the same sums times 10000.
		float vitesses[] = subset(valeurs,0,nb);
		vitesses[0] = 1;
		float[] vitessesI = incremF(vitesses);
		
		float vies[] = subset(valeurs,nb,nb);
		vies[0] = 1;
		float[] viesI = incremF(vies);
		
		ennemi = new Ennemis[nb];
		
		for (int j = 0 ; j < nb ; j++)
		
		{
			ennemi[j]  = new Ennemis(j,vitessesI[j],viesI[j]*10000);
			ennemi[j].setteinte(teinte);
			ennemi[j].setposition(tile[tDX][tDY].getx(),tile[tDX][tDY].gety());
			ennemi[j].setvise(tDX,tDY);
		}
		
		nbEnnemis = nb;
	}
	
	// timer entre chaque entree d'ennemis
	
	public void timer()
	
	{
		if (timerActif == true)
		
		{
			// Counts frames. After a reset to 100, the next enemy is released 101 frames later,
			// about 4 s at 25 frames per second. The initial value 1 releases the first enemy on
			// the second frame.
			timer--;
		
			if (timer < 0)
		
			{
				timer = 100;
			
				if (ennemiI < nbEnnemis-1)
				
				{
					ennemiI++;
					ennemi[ennemiI].setactif(true);
				}
			}
		}
	}
	
	////////
	// DROP
	//
	public void dropEvent(DropEvent theDropEvent)
		
	{			
		// nPret stays false until traiteDrops finishes, so drawTiles skips tiles while they are
		// being rebuilt.
		if (niveauOk == false) nPret = false; // vires le dessin des pavés morts quand on dépose un nouveau fichier
		
		// initialisation de l'objet drop event
  		if (theDropEvent.isURL()) {nomOrig = theDropEvent.url();} // le nom est celui de l'url	
		if (theDropEvent.isFile()) {nomOrig = theDropEvent.filePath();} // le nom est celui du path	
  		
  		// loadBytes transforme l'objet droppé en tableau de byte qu'on peut manipuler
  		fInput = loadBytes(nomOrig);
  		if (fInput == null) {nPret = true; return;} // illisible : le niveau reste tel quel
  		
  		// nom d'origine de l'objet : recherche depuis la droite de la 1ère position du caractère '\\'
  		// comme on est passé en secours par les URLs, on se prépare à l'éventualité ou ce caractère ne serait pas trouvé
  		
  		int i = nomOrig.length(); // recupere la taille de la chaine
  		int s = 0; // non rencontre
  		
  		// Keeps the text after the last backslash, or the whole string if there is none. Example:
  		// "C:\data\a.txt" becomes "a.txt". A URL with only '/' keeps its full text.
  		while (s == 0) // tant qu'on a pas atteint le bout en partant de la droite
 		
  		{
  			i--; // on decremente chaque fois l'indice
  			if (i<0 || nomOrig.charAt(i) == '\\') // si on a depasse le debut ou si le caractere est celui qu'on cherche
  			
  			{
  				nomOrig = nomOrig.substring(i+1,nomOrig.length()); // extrait depuis i+1 jusqu'à la fin
  				s = 1; // on s'arrête
  			}
  		}
  		
  		// initialise les valeurs des positions X et Y
  		putX = theDropEvent.x(); putY = theDropEvent.y();
		
		traiteDrops(); // traite les dessins
		nPret = true; // on peut dessiner
	} // end drop event
	
	/**
	 * Before the level is accepted, every drop rebuilds the whole level: tiles, path, crop, music
	 * and enemies. After that, a drop only creates a tower project. After a win or a loss, drops
	 * are ignored.
	 */
	public void traiteDrops()
	
	{
		if (perdu == false && gagne == false)
		
		{		
		if (niveauOk == false)
			
			{
			initTiles();
			genereT();
			recentreMap();
			setSeqBase();
			genereE();
			}
			
		else
			
			{
			genereD();
			}
		}
	}
	
	// creation du tableau de nombres par decoupage en intervalles d'une sequence de bytes de taille indeterminee
	// premier argument = nombre de valeurs
	// deuxieme argument = minimum
	// troisieme argument = maximum
	
	public float[] val(int n, float min, float max)
	
	{
		// creation d'une sequence de float dont la taille depend de la variable n
		float suite[] = new float[n];
		
		// longueur d'un intervalle : decoupage en n intervalles arrondi en int
		int inter = floor(fInput.length/(float) n); // float division: n = 0 gives no value instead of failing
		
		// Splits fInput into n equal runs of inter bytes, sums each run with bytes shifted to
		// 0..255, wraps the sum to 0..255 and maps it onto [min,max). Trailing bytes beyond
		// n*inter are ignored. If the input is shorter than n, inter is 0 and every value equals
		// min. Example: bytes {-128,0,127,5}, n=2 gives inter=2; the sums are 128 and 388,
		// 388%256=132, so the values are map(128,...) and map(132,...).
		for (int i = 0  ; i < n ; i++) // chaque valeur commence a la position inter*i
		
		{			
			for (int j = 0 ; j < inter ; j++) // chaque byte de l'intervalle
			
			{				
				suite[i] += fInput[j+i*inter] + 128; // j+i*inter permet de démarrer chaque valeur à des positions différentes
								   // on ajoute 128 parce que la fourchette des bytes est entre -128 et 127 au lieu d'être entre 0 et 255
			}
			
			// ressource de la methode pour enlever le facteur d'echelle des sequences de bytes
			// maintenant toutes les valeurs ont des tailles equivalentes...
			// et on se balade sur une sequence de bytes comme sur une sequence de nombres aleatoires reguliers
			suite[i] = map(suite[i]%256,0,256,min,max);
		}
			
		return suite;
	}
	
	// meme chose que val, en entiers
	// premier argument = nombre de valeurs
	// deuxieme argument = minimum
	// troisieme argument = maximum (inclus)
	
	public int[] valI(int n, float min, float max)
	
	{
		int suiteI[] = new int[n];
		// Asking val for max+1 and flooring gives integers from min to max inclusive. The map
		// never reaches max+1 because the wrapped sum is at most 255 of 256. Example: valI(n,1,4)
		// yields only 1, 2, 3 or 4.
		float suiteF[] = val(n,min,max+1);
		
		for (int i = 0 ; i < n ; i++)
			
			{suiteI[i] = floor(suiteF[i]);}		
		
		return suiteI;
	}
	
	///////////////////
	// communication OSC
	//
	//////////////////////////	
	
	// set sequence base
	// T = tableau de sequence
	
	public void setSK(int[] vals)
	
	{
		OscMessage myMessage = new OscMessage("/setSK");
		
		for (int i = 0 ; i < vals.length ; i++)
		
		{
			myMessage.add(vals[i]); 
		}
		
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void setSS(int[] vals)
	
	{
		OscMessage myMessage = new OscMessage("/setSS");
		
		for (int i = 0 ; i < vals.length ; i++)
		
		{
			myMessage.add(vals[i]); 
		}
		
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void setSH(int[] vals)
	
	{
		OscMessage myMessage = new OscMessage("/setSH");
		
		for (int i = 0 ; i < vals.length ; i++)
		
		{
			myMessage.add(vals[i]); 
		}
		
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void resetSeqBase(int i)
	
	{
		OscMessage myMessage = new OscMessage("/resetSB");
		myMessage.add(i);		
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void setTempo(float i)
	
	{
		OscMessage myMessage = new OscMessage("/setTempo");
		myMessage.add((int) i);		
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void setPropBase(float i, float j, float k)
	
	{
		OscMessage myMessage = new OscMessage("/setPropBase");
		myMessage.add((int) i);		
		myMessage.add((int) j);
		myMessage.add((int) k);
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void setNewNote(int i, float j, float k)
	
	{
		OscMessage myMessage = new OscMessage("/setNewNote");
		myMessage.add(i);		
		myMessage.add(j);
		myMessage.add(k);
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void playEffect(int i)
	
	{
		OscMessage myMessage = new OscMessage("/playEffect");
		myMessage.add(i);		
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	public void playLaser(float i, float j, int k, int l)
	
	{
		OscMessage myMessage = new OscMessage("/playLaser");
		myMessage.add(i);
		myMessage.add(j);
		myMessage.add(k);
		myMessage.add(l);
		oscP5.send(myMessage, myRemoteLocation);
	}
	
	
	//////////////////////
	// METHODES LIEES AUX AIRES DE JEU
	//
	///////////////////////////////////
	
	// creation des tiles de la map
		
	public void initTiles()
	
	{
		nbTX = 50;
		nbTY = 50;
		nbTiles = nbTX * nbTY;
		tile = new Tiles[nbTX][nbTY];
		
		for (int i = 0; i < nbTX ; i++)
			
		{
			for (int j = 0; j < nbTY; j++)
				
			{
				tile[i][j] = new Tiles(i*((float) width)/nbTX+mX(),j*((float) height)/nbTY+mY(),i,j);
			}
		}
	}
	
	// creation de la map
	
	public void genereT()
	
	{
		float[] valeurs = val(4,0,1);
		
		// échelle suivant la taille du fichier
		float nbTM = constrain(map(fInput.length,100,1000000,50,200),10,500);
		float nbTMax = constrain(map(fInput.length,1000,1000000,100,500),10,500);
		
		int nb = floor(map(valeurs[0],0,1,nbTM,nbTMax));
		int iX = floor(map(valeurs[1],0,1,nbTX/3,nbTX*2/3));
		int iY = floor(map(valeurs[2],0,1,nbTY/3,nbTY*2/3));
		
		float teinte = floor(map(valeurs[3],0,1,0,256));
		
		for (int j = 0 ; j < nbTX ; j++)
			
		{
			for (int k = 0 ; k < nbTY ; k++)
				
			{
				tile[j][k].sett(0);
				tile[j][k].setteinte(teinte);
			}	
		}
		
		int[] directions = valI(nb,1,4);
		
		int indI = iX;
		int indJ = iY;
		
		int cpt = 0;
		int cntrl = 0;
		
		tile[indI][indJ].setdepart(true);
		
		// Random walk from (iX,iY): each step writes its exit direction into the tile and moves
		// only onto an empty neighbour, so the path never crosses itself. The last step is marked
		// 5, the arrival. cntrl counts failed turns and is reset on every move.
		while (cpt < nb)
		
		{
			tile[indI][indJ].sett(directions[cpt]);
			
			// derniere case de la serie = arrivee
			if (cpt == nb-1) {tile[indI][indJ].sett(5);}
			
			if (verifT(indI,indJ,directions[cpt]) == true)
				
				{
					if (directions[cpt] == 1) {indI++;}

					if (directions[cpt] == 2) {indJ--;}

					if (directions[cpt] == 3) {indI--;}

					if (directions[cpt] == 4) {indJ++;}
					
					cpt++;
					
					cntrl = 0;
				}
				
			else
				
				{
				cntrl++;
				// Rotates to the next direction, 1 then 2, 3, 4 and back to 1 (4+1 wraps to 0,
				// raised to 1). After four refused turns the walker is boxed in, so the current
				// tile becomes the arrival and the path stops early.
				directions[cpt] = max((directions[cpt]+1)%5,1);
				
					if (cntrl > 3) 
						
					{
						tile[indI][indJ].sett(5);
						cpt = nb;
					}
				}			
		}
	}
	
	// verification du tracé de la piste, il ne faut pas qu'elle se boucle sur elle meme
	
	public boolean verifT(int indI, int indJ, int d)
	
	{
		boolean b = true;
		
		if (d == 1)
			
		{
			if (indI+1 >= nbTX) {b = false;}
			
			else
				
			if (tile[indI+1][indJ].gett() != 0) {b = false;}				
		}
		
		if (d == 2)
			
		{
			if (indJ-1 < 0) {b =  false;}
			
			else
				
			if (tile[indI][indJ-1].gett() != 0) {b =  false;}	
		}
		
		if (d == 3)
			
		{
			if (indI-1 < 0) {b =  false;}
			
			else
				
			if (tile[indI-1][indJ].gett() != 0) {b =  false;}
		}
		
		if (d == 4)
			
		{
			if (indJ+1 >= nbTY) {b =  false;}
			
			else
				
			if (tile[indI][indJ+1].gett() != 0) {b =  false;}
		}
		
		return b;
	}
	
	public void recentreMap()
	
	{
		// si la map est au moins plus grande que 3x3
		if (tile.length > 2) 
		
		{
			nViable = true;
		}
		
		else
		
		{
			nViable = false;
		}
		
		int nMinX = -1;
		int nMinY = -1;
		int nMaxX = -1;
		int nMaxY = -1;
		int s = 0;
		
		// These four scans find the bounding box of the non-empty tiles, widened by 3 tiles on
		// each side and clamped to the grid. The path start is always non-empty, so each scan
		// finds a tile.
		for (int p = 0 ; p < nbTX && s == 0; p++)
			
			{
				for (int q = 0 ; q < nbTY && s == 0; q++)
					
					{
						if (tile[p][q].gett() != 0)
							
							{
								nMinX = constrain(p-3,0,nbTX-1);
								s = 1;
							} // recherche si pas tile différente de zéro	
					}				
			}
		
		s = 0;
		
		for (int p = 0 ; p < nbTY && s == 0; p++)
			
			{
				for (int q = 0 ; q < nbTX && s == 0; q++)
					
					{
						if (tile[q][p].gett() != 0)
							
							{
								nMinY = constrain(p-3,0,nbTY-1);
								s = 1;
							} // recherche si pas tile différente de zéro	
					}				
			}
		
		s = 0;
		
		for (int p = nbTX-1 ; p >= 0 && s == 0; p--)
			
			{
				for (int q = nbTY-1 ; q >= 0 && s == 0; q--)
					
					{
						if (tile[p][q].gett() != 0)
							
							{
								nMaxX = constrain(p+3,0,nbTX-1);
								s = 1;
							} // recherche si pas tile différente de zéro	
					}				
			}
		
		s = 0;
		
		for (int p = nbTY-1 ; p >= 0 && s == 0; p--)
			
			{
				for (int q = nbTX-1 ; q >= 0 && s == 0; q--)
					
					{
						if (tile[q][p].gett() != 0)
							
							{
								nMaxY = constrain(p+3,0,nbTY-1);
								s = 1;
							} // recherche si pas tile différente de zéro	
					}				
			}
		
		// echange du dallage : copie de l'ancien dallage avant de le reecrire
		Tiles[][] tileI = new Tiles[tile.length][];
		// Take the copy before rewriting, because new cell (a,b) reads old cell (a+nMinX,
		// b+nMinY), which the loop may already have overwritten. Only the row arrays are cloned;
		// the loop then replaces Tiles objects in the old rows, so the copies still point at the
		// original tiles.
		for (int k = 0 ; k < tile.length ; k++) {tileI[k] = tile[k].clone();}
		
		// recherche du nb dimension
		nbTX = nMaxX - nMinX + 1;
		nbTY = nMaxY - nMinY + 1;
		nbTiles = nbTX * nbTY;
		
		// initialisation des tiles
		
		float demX = ((float) width)/(nbTX*2);
		// Half a tile, so each tile's pixel position is its centre. Example: width 500 and nbTX 20
		// give 25 px cells, with column 0 centred at 12.5.
		float demY = ((float) height)/(nbTY*2);
		
		for (int a = 0; a < nbTX ; a++)

		{
			for (int b = 0; b < nbTY; b++)
				
			{
				tile[a][b] = new Tiles(a*((float) width)/nbTX+demX,b*((float) height)/nbTY+demY,a,b);
				tile[a][b].sett(tileI[a+nMinX][b+nMinY].gett());
				tile[a][b].setdepart(tileI[a+nMinX][b+nMinY].getdepart());
				tile[a][b].setteinte(tileI[a+nMinX][b+nMinY].getteinte());
				
				if (tile[a][b].getdepart() == true) {tDX = a; tDY = b;} // retient la valeur de la position de départ
				if (tile[a][b].gett() == 5) {tAX = a; tAY = b;} // retient la valeur de la position d'arrivee
			}		
		} // end création des tiles en boucle
		
		// Average tile size in pixels, using integer division. Example: 500/20 = 25.
		tM = (width/nbTX+height/nbTY)/2;
		
		nbTowers = nbTX*nbTY;
		tower = new Towers[nbTowers];		
	}
	
	// création des banques polyphoniques
	// les tableaux ont des longueurs différentes
	// ça donne du plaisir dans la répétition, assez rare pour être souligné
	// attention à ne pas mettre trop d'oscillateurs sinon la patience flanche sec
	
	public void setSeqBase()
	
	// contient initialisation sequences, puis changement sequences et aussi tempo et balance volume
	
	{
		// Three sequence lengths from 0 to 16, then that many values from 0 to 16 per sequence.
		// The reset is sent before the new sequences.
		int[] valuesI = valI(3,0,16);
		int nbK = valuesI[0];
		int nbS = valuesI[1];
		int nbH = valuesI[2];
		
		int[] k = valI(nbK,0,16);
		int[] s = valI(nbS,0,16);
		int[] h = valI(nbH,0,16);
	
		resetSeqBase(3);
		setSK(k);
		setSS(s);
		setSH(h);
		
		// Tempo from 100 to 299 after the int cast in setTempo.
		setTempo(val(1,100,300)[0]);
		
		float[] values = val(3,0,1);
		// The first two properties range from 500 to 2000 and the third from 1 to 300, each
		// truncated to int when sent.
		setPropBase(map(values[0],0,1,500,2000),map(values[1],0,1,500,2000),map(values[2],0,1,1,300));
	}
	
	// dessin des pavés de la map
	
	public void drawTiles()
	
	{
		pushMatrix();
		
		if (niveauOk == false)
			
		{
			// The level preview is drawn at half size in the centre of the window until it is
			// accepted.
			translate(width/4,height/4);
			scale(0.5f,0.5f);
		}
		
		if (nPret == true)
			
		{
			for (int a = 0 ; a < nbTX ; a++)
				
			{
				for (int b = 0 ; b < nbTY ; b++)
					
				{
					tile[a][b].dessinePave();
				}
			}
			
			for (int a = 0 ; a < nbTX ; a++)
				
			{
				for (int b = 0 ; b < nbTY ; b++)
					
				{
					tile[a][b].dessine();
				}
			}
			
			// Arrival and start are drawn again so neighbouring path strokes do not cover them.
			tile[tAX][tAY].dessine();
			tile[tDX][tDY].dessine();
		}
		
		popMatrix();
	}
	
	// indic tile libre
	
	public void indicLibres()
	
	{
		if (tProj.getactive() == true)
		
		{
			for (int i = 0 ; i < nbTX ; i++)
				
			{
				for (int j = 0 ; j < nbTY ; j++)
					
				{
					tile[i][j].indicLibre();
				}
			}
		}	
	}
	
	// dimensions pixel de la fenetre divise par le nb de tiles
	
	public float tX()
	
	{
		return (float) width/nbTX;		
	}
	
	public float tY()
	
	{
		return (float) height/nbTY;
	}
	
	public float mX()
	
	{
		return ((float) width)/(nbTX*2);
	}
	
	public float mY()
	
	{
		return ((float) height)/(nbTY*2);
	}
	
	public void selectionT() {}
	
	////////////////////////
	// METHODES LIEES AUX PROJETS
	//
	////////////////////////////////
	
	public void genereD()
	
	{
		// position de la cible
		int tX = floor(putX/ ((float) width) * nbTX);
		int tY = floor(putY/ ((float) height) * nbTY);
		
		putX = tile[tX][tY].getx();
		putY = tile[tX][tY].gety();
		
		// caractéristique de la tour
		float[] valeurs = val(2,0,1);
		float range = map(valeurs[0],0,1,tM,tM*2);
		float dmg = map(valeurs[1],0,1,50,100);
		
		// on suit les calculs du niveau de l'ennemi, seul change les valeurs des éléments moins un (la borne supérieur est exclue)
		// trois cas pire normal et mieux sont possibles
		int nbTs = constrain(floor(map(range+dmg,tM+50,tM*2+100,1,10)),1,9);
		
		int[] viseesI = valI(nbTs,0,8);		
		
		int vraieTour = 5;
		boolean[] tstM = new boolean[9];
		
		for (int i = 0 ; i < viseesI.length ; i++)
			
		{
			tstM[i] =  false;
		}
		
		// Removes duplicates: a repeated cell is bumped to the next index modulo 9 and retried
		// through i--. At most 9 distinct cells exist and nbTs is at most 9, so the loop ends.
		// vraieTour is the first cell drawn, where the tower itself stands.
		for (int i = 0 ; i < viseesI.length ; i++)
		
		{
			if (tstM[viseesI[i]] == false)
				
			{
				tstM[viseesI[i]] = true;
				
				if (i == 0) {vraieTour = viseesI[i];}
			}
				
			else
				
			{
				viseesI[i]++;
				viseesI[i] = viseesI[i]%9;
				i--;
			}
		}
		
		// active la case centrale si l'une des moitiés 2x3 de la grille (gauche, droite, haut, bas) est vide
		int testPassage = 0;
		
		if (tstM[0] == true) {testPassage = 1;}
		if (tstM[1] == true) {testPassage = 1;}
		if (tstM[3] == true) {testPassage = 1;}
		if (tstM[4] == true) {testPassage = 1;}
		if (tstM[6] == true) {testPassage = 1;}
		if (tstM[7] == true) {testPassage = 1;}
		
		if (testPassage == 0) {tstM[4] = true;}
		
		testPassage = 0;
		
		if (tstM[1] == true) {testPassage = 1;}
		if (tstM[2] == true) {testPassage = 1;}
		if (tstM[4] == true) {testPassage = 1;}
		if (tstM[5] == true) {testPassage = 1;}
		if (tstM[7] == true) {testPassage = 1;}
		if (tstM[8] == true) {testPassage = 1;}			
		
		if (testPassage == 0) {tstM[4] = true;}
		
		testPassage = 0;
		
		if (tstM[0] == true) {testPassage = 1;}
		if (tstM[1] == true) {testPassage = 1;}
		if (tstM[2] == true) {testPassage = 1;}
		if (tstM[3] == true) {testPassage = 1;}
		if (tstM[4] == true) {testPassage = 1;}
		if (tstM[5] == true) {testPassage = 1;}
		
		if (testPassage == 0) {tstM[4] = true;}
		
		testPassage = 0;
		
		if (tstM[3] == true) {testPassage = 1;}
		if (tstM[4] == true) {testPassage = 1;}
		if (tstM[5] == true) {testPassage = 1;}
		if (tstM[6] == true) {testPassage = 1;}
		if (tstM[7] == true) {testPassage = 1;}
		if (tstM[8] == true) {testPassage = 1;}
		
		if (testPassage == 0) {tstM[4] = true;}
		
		// sonType = noteNo - Freq - notePan
		float[] valSon = val(3,0,1);
		// noteNo from 0 to 15, frequency from 0 to 200, pan from 0 to 1.
		int noteNo = floor(valSon[0]*16);
		float noteFreq = valSon[1]*200;
		float notePan = valSon[2];
		
		tProj = new TowerProject(putX,putY,range,dmg,tstM,vraieTour,nomOrig,noteNo,noteFreq,notePan);
	}
	
	public void gereTowers()
	
	{
		calculatesRangeBonus(); // met à jour les range bonus
		
		for (int i = 0 ; i < towerI ; i++)
			
		{
			tower[i].dessine();
			tower[i].tue();
		}
	}
	
	public void calculatesRangeBonus()
	
	{
		for (int i = 0 ; i < towerI ; i++)
			
		{
			tower[i].setrangeBonus(0);
		}
		
		for (int i = 0 ; i < towerI ; i++)
			
		{
			tower[i].cRangeBonus();
		}
	}
	
	public void gereTProj()
	
	{
		if (tProj.getactive() == true && unIA() == false)
		
		{
			tProj.dessine();
		}	
	}
	
	// increment d'une sequence de float a plusieurs termes
	
	public float[] incremF(float F[])
	
	{
		// Prefix sums: F2[i] is F[0]+...+F[i]. Example: {1,2,3} gives {1,3,6}.
		float[] F2 = new float[F.length];
		
		for (int i = 0 ; i < F2.length ; i ++)
			
		{
			for (int k = i ; k >= 0 ; k--)
				
			{
				F2[i] = F2[i]+F[k];
			}
		}
		
		return F2;
	}
	
	// la distance entre deux points
	
	public float longueur(float x1, float y1, float x2, float y2)

	{
		return sqrt(sq(x2 - x1) + sq(y2 - y1));
	}

	// classes
	//
	/////////
	
	// class avec conditions propres aux tiles : cliquable, colorable...
	class Tiles
	
	{
		int cX; // colone
		int cY; // ligne
		float x; // position pixel
		float y; // position pixel
		int t; // direction de sortie du tile : 0 = vide, 1 = est, 2 = nord, 3 = ouest, 4 = sud, 5 = arrivee, 6 = pave
		int nb; // numero du tile
		boolean depart = false;
		float teinte;
		
		public float getx()
		
		{
			return x;
		}
		
		public float gety()
		
		{
			return y;
		}
		
		public void setteinte(float i)
		
		{
			teinte = i;
		}
		
		public float getteinte()
		
		{
			return teinte;
		}
		
		public void setdepart(boolean b)
		
		{
			depart = b;
		}
		
		public boolean getdepart()
		
		{
			return depart;
		}
		
		public void sett(int i)
		
		{
			t = i;
		}
		
		public int gett()
		
		{
			return t;
		}
		
		public void dessine()
		
		{
			strokeWeight((tX()+tY())/3);
			if (t == 1 || t == 2 || t == 3 || t == 4) {stroke(teinte,64,64);} // piste
			if (t == 5) {stroke(teinte,64,128);} // arrivee
			if (depart == true) {stroke(teinte,64,128);} // depart
			
			if (t == 1)
				
			{
				line(x,y,x+tX(),y);
			}
			
			if (t == 2)
				
			{
				line(x,y,x,y-tY());
			}
			
			if (t == 3)
				
			{
				line(x,y,x-tX(),y);
			}
			
			if (t == 4)
				
			{
				line(x,y,x,y+tY());
			}
			
			if (t == 5)
				
			{
				point(x,y);
			}		
		}
		
		public void dessinePave()
		
		{
			if (t == 6)
			
			{
				noFill();
				stroke(128,0,64);
				strokeWeight(tM/5);
				rect(x-tX()/3,y-tY()/3,tX()*2/3,tY()*2/3);
				
				// test si le pavé est celui sélectionné
				if (cX == selectX && cY == selectY)
					
				{
					strokeWeight(1);
					stroke(16,192,192);
					noFill();
					rect(x-tX()/2,y-tY()/2,tX(),tY());
				}
			}
		}
		
		public void indicLibre()
		
		{
			if (niveauOk == true)
				
			{
				noStroke();
			
				if (t == 0)
			
				{
					fill(144,256,256,32);
				}
			
			else
			
			{
				fill(16,256,256,32);	
			}
			
			rect(x-tX()/2,y-tY()/2,tX(),tY());
			}			
		}
		
		Tiles(float xi, float yi, int cXi, int cYi)
		
		{
			x=xi;
			y=yi;
			cX=cXi;
			cY=cYi;
		}
	}
	
	// ennemis doivent suivre un path, ils sont construits sur la classe tiles
	// si c'est le bon tile, ils changent la position, si non ils ne bougent pas
	
	class Ennemis
	
	{
		int nb;
		float speed; // pixels par image
		float vie; // points de vie
		float vieMax;
		float x; // current, gère indépendemment avec leur vitesse
		float y; // current, gère indépendemment avec leur vitesse
		float d; // distance avec le prochain but
		float teinte;
		boolean actif = false;
		int viseX;
		int viseY;
		
		public float getx()
		
		{
			return x;
		}
		
		public float gety()
		
		{
			return y;
		}
		
		public void setvise(int i, int j)
		
		{
			viseX = i;
			viseY = j;
		}
		
		public boolean getactif()
		
		{
			return actif;
		}
		
		public void setactif(boolean i)
		
		{
			actif = i;
		}
		
		public void setteinte(float i)
		
		{
			teinte = i;
		}
		
		public void setposition(float i, float j)
		
		{
			x = i;
			y = j;
		}
		
		public void souffre(float i)
		
		{
			vie = vie - i;
			
			// Each kill gives one money.
			if (vie <= 0) {monnaie++; actif = false;}
		}
		
		public void followPath()
		
		{
			// On reaching the aimed tile centre, the next target follows that tile's exit
			// direction. Arrival (5) and other values leave the target unchanged.
			if (x == tile[viseX][viseY].x && y == tile[viseX][viseY].y)
				
			{
				if (tile[viseX][viseY].t == 1) {viseX++;}
				
				else
				
				if (tile[viseX][viseY].t == 2) {viseY--;}
				
				else
				
				if (tile[viseX][viseY].t == 3) {viseX--;}
				
				else
				
				if (tile[viseX][viseY].t == 4) {viseY++;}
			}
			
			else
				
			{
				// Each axis moves by at most speed pixels. Once the remaining distance is below
				// speed, the step lands exactly on the tile centre, which the exact equality test
				// above relies on.
				x += constrain(tile[viseX][viseY].x - x,-speed,speed);
				y += constrain(tile[viseX][viseY].y - y,-speed,speed);
			}
			
			// Reaching the arrival tile costs one life and removes the enemy.
			if (x == tile[tAX][tAY].getx() && y == tile[tAX][tAY].gety())
				
			{
				vies--;
				actif = false;
			}			
		}
		
		public void dessine()
		
		{
			noStroke();
			fill(teinte,128,128);
			// Diameter shrinks from tM*2/3 at full life towards tM/4 as life runs out.
			float diam = map(vie/vieMax,0,1,tM/4,tM*2/3);
			ellipse(x,y,diam,diam);
		}
		
		Ennemis(int nbi, float speedi, float viei)
		
		{
			nb = nbi;
			speed = speedi;
			vie = viei;
			vieMax = viei;
		}
	}
	
	// gestion des tours de défense
	
	class Towers
	
	{
		int nb; // indice du tableau
		float x; // coordonnee en x
		float y; // coordonnee en y
		float range; // surface de range de la tourelle
		float dmg; // dégâts sur l'ennemi
		float teinte;
		int cible; // indice de l'ennemi
		float rangeBonus;
		int tX; // tX = position de la tile en X dans la matrice globale
		int tY; // tY = position de la tile en Y dans la matrice globale
		String nomOrig; // plus petit criteres de distinction ?
		boolean tuer = false;
		float freq;
		int laserNo;
		
		public int gettY()
		
		{
			return tY;
		}
		
		public int gettX()
		
		{
			return tX;
		}
		
		public String getnomOrig()
		
		{
			return nomOrig;
		}
		
		public float getx()
		
		{
			return x;
		}
		
		public float gety()
		
		{
			return y;
		}
		
		public float getrange()
		
		{
			return range;
		}
		
		public float getdmg()
		
		{
			return dmg;
		}
		
		public float getrangeBonus()
		
		{
			return rangeBonus;
		}
		
		public void setrangeBonus(float i)
		
		{
			rangeBonus = i;
		}
		
		public void dessine()
		
		{
			pushMatrix();
			translate(x,y);
			noFill();
			stroke(teinte,128,128);
			strokeWeight(tM/6);
			rect(-tX()/5,-tY()/5,tX()*2/5,tY()*2/5);
			noStroke();
			fill(teinte,128,128,32);
			ellipse(0,0,(range+rangeBonus)*2,(range+rangeBonus)*2);
			popMatrix();
		}
		
		public void indicOrig()
		
		{
			fill(0,16);
			rect(0,0,width,height);
			noStroke();
			fill(teinte,255,255);
			text(nomOrig,x-tX()/2,y-tY()/2,tX()*3,tY()*5);
		}
		
		public boolean gettuer()
		
		{
			return tuer;
		}
		
		public int getlaserNo()
		
		{
			return laserNo;
		}
		
		public void tue()
		
		// la vie est calculee dans ennemi.souffre
		// impossible de caler le son dans souffre() car creation du son dans la méthode
		
		{
			if (longueur(ennemi[cible].getx(),ennemi[cible].gety(),x,y) <= range + rangeBonus 
			&& ennemi[cible].actif == true)
			
			{
				// lancement du son si n'était pas déjà lancé
				if (tuer == false)
				
				{
					// Laser voices are handed out round-robin over 8 numbers. The start message
					// carries 1 and the stop message carries 0.
					laserNo = sonLaserNo;
					playLaser(freq*32,x/width,1,laserNo);
					tuer = true;
					sonLaserNo = (sonLaserNo+1)%8;
				}
				
				strokeWeight(3);
				stroke(teinte,64,192,64);
				line(x,y,ennemi[cible].getx(),ennemi[cible].gety());
				strokeWeight(1);
				stroke(teinte,128,224,64);
				line(x,y,ennemi[cible].getx(),ennemi[cible].gety());
				ennemi[cible].souffre(dmg);
			}
			
			// cible hors de portée ou morte : arret du son et recherche d'une nouvelle cible
			else
				
			{
				if (tuer == true)
					
				{
					tuer = false;
					
					int g = 1;
					
					for (int j = 0 ; j < towerI ; j++)
						
					{
						if (tower[j].getlaserNo() == laserNo && tower[j].gettuer() == true) {g = 0;}
					}
					
					if (g == 1)
					
					{
						playLaser(freq*32,x/width,0,laserNo);
					}
					
				}
				
				int c = 0;
				float d = 0;
				
				for (int i = 0 ; i < nbEnnemis ; i++)
					
				{
					// Retargets to the farthest active enemy in range. If none is in range, cible
					// stays 0.
					if (longueur(ennemi[i].getx(),ennemi[i].gety(),x,y) <= range + rangeBonus 
					&& ennemi[i].actif == true && longueur(ennemi[i].getx(),ennemi[i].gety(),x,y) > d) {c = i; d = longueur(ennemi[i].getx(),ennemi[i].gety(),x,y);}
					
					cible = c;
				}
				
			}
		}
		
		public void cRangeBonus()
		
		{
			for (int i = 0 ; i < towerI ; i++)
				
			{
				if (i != nb) // si c'est pas la même
				{
					if (longueur(x,y,tower[i].getx(),tower[i].gety()) < range + rangeBonus) //si ils sont suffisament proches
					
					{
						// Each nearby tower gains a fifth of this tower's current effective range.
						// Example: range 40 with no bonus adds 8. Bonuses are reset to 0 every
						// frame before this runs, and towers processed earlier can already have
						// grown, so the result depends on tower order.
						tower[i].setrangeBonus(tower[i].getrangeBonus()+(range+rangeBonus)/5);
						comment[4].use();
					}
				}
			}
		}
		
		Towers(int nbi, float xi, float yi, float rangei, float dmgi, int tXi, int tYi, String nomi, float freqi)
		
		{
			nb = nbi;
			x = xi;
			y = yi;
			range = rangei;
			dmg = dmgi;
			// Hue falls as damage rises. dmg 50 gives hue 100 and dmg 100 gives hue 0, which is
			// red in HSB.
			teinte = constrain((100.0f-dmg)*2,0,255);
			tX = tXi;
			tY = tYi;
			nomOrig = nomi;
			freq = freqi;
		}
	}
	
	// classe spécifique pour la construction de projets
	class TowerProject
	
	{
		boolean active;
		float x;
		float y;
		float range;
		float dmg;
		float teinte;
		int cible;
		boolean[] tstM;
		int vraieTour;
		String nomOrig;
		int noteNo;
		float noteFreq;
		float notePan;
		
		public void setactive(boolean b)
		
		{
			active = b;
		}
		
		public boolean getactive()
		
		{
			return active;
		}
		
		public void dessine()
		
		{
			x = tile[nTX()][nTY()].getx(); //prend la tile indiquée par la position de la souris
			y = tile[nTX()][nTY()].gety(); // prend la tile indiquée par la position de la souris
			
			for (int i = 0 ; i < 9 ; i++)
				
			{
				pushMatrix();
				// Cell i of the 3x3 footprint sits at column offset i%3-1 and row offset i/3-1.
				// Example: i=5 gives (+1,0), the cell right of the centre; i=4 is the centre.
				translate((i%3-1)*tX()+x,(floor(i/3)-1)*tY()+y);
				if (tstM[i] == true)
					
					{
						noFill();
						stroke(128,0,64);
						strokeWeight(tM/5);
						rect(-tX()/3,-tY()/3,tX()*2/3,tY()*2/3);
						
						// croix sur les cases deja occupees, seulement a l'interieur de la map
						if (nTX()+i%3-1 < nbTX && nTX()+i%3-1 >= 0
						&& nTY()+floor(i/3)-1 < nbTY && nTY()+floor(i/3)-1 >= 0)
							
							{
								if (tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gett() != 0)
								
									{
										noFill();
										stroke(0,192,192);
										strokeWeight(tM/6);
										line(-10,-10,10,10);
										line(10,-10,-10,10);
									}
							}
					}
					
					if (i == vraieTour)
						
					{
						noFill();
						stroke(teinte,128,128);
						strokeWeight(tM/6);
						rect(-tX()/5,-tY()/5,tX()*2/5,tY()*2/5);
						noStroke();
						fill(teinte,128,128,32);
						ellipse(0,0,range*2,range*2);
					}
				
				popMatrix();
			}
		}
		
		// attention ! les peu fortunés ne pourront pas construire à cause de l'échelonnage de la matrice des indice
		
		public void confirm()
		
		{
			int placeable = 1;
			
			// The structure is placeable only if every cell of its footprint lies inside the map
			// and is empty (t == 0).
			for (int i = 0 ; i < 9 ; i++)
				
			{
				if (tstM[i] == true)
					
				{
					if (nTX()+i%3-1 >= 0 && nTX()+i%3-1 <= nbTX-1
					&& nTY()+floor(i/3)-1 >= 0 && nTY()+floor(i/3)-1 <= nbTY-1)
						
					{
						if (tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gett() != 0)
						
							{
								placeable = 0;
							}
					}
					
					else
					
					{
						placeable = 0;
					}
						
				}
			}
			
			if (placeable == 1)
				
			{
				for (int i = 0 ; i < 9 ; i++)
					
				{
					if (tstM[i] == true) {tile[nTX()+i%3-1][nTY()+floor(i/3)-1].sett(6);}
					
					if (i == vraieTour)
						
					{
						tile[nTX()+i%3-1][nTY()+floor(i/3)-1].sett(6);
						
						int fresh = 1;
						int indice = 0;
						
						for (int j = 0 ; j < towerI ; j++)
							
						{
							if (tower[j].gettX() == nTX()+i%3-1 && tower[j].gettY() == nTY()+floor(i/3)-1)
								
							{
								fresh = 0;
								indice = j;
							}
						}
						
						// A tower entry already sits on this tile only when its paving was deleted
						// and the tile rebuilt, because placement needs empty tiles. In that case
						// the tower is replaced: it keeps at least its old damage and range plus
						// 1, and the file names are chained with "+".
						if (fresh == 0)
							
						{
							// on renforce les attaques tout en prolongeant le range
							float newDmg = tower[indice].getdmg()+1;
							float newRange = tower[indice].getrange()+1;
							String newName = tower[indice].getnomOrig();
							
							tower[indice] = new Towers(indice,tile[nTX()+i%3-1][nTY()+floor(i/3)-1].getx(),tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gety(),max(range,newRange),max(dmg,newDmg),nTX()+i%3-1,nTY()+floor(i/3)-1,newName+"+"+nomOrig,noteFreq);
							setNewNote(noteNo,noteFreq,notePan);
							playEffect(1);
						}
						
						else
							
						{						
							tower[towerI] = new Towers(towerI,tile[nTX()+i%3-1][nTY()+floor(i/3)-1].getx(),tile[nTX()+i%3-1][nTY()+floor(i/3)-1].gety(),range,dmg,nTX()+i%3-1,nTY()+floor(i/3)-1,nomOrig,noteFreq);
							setNewNote(noteNo,noteFreq,notePan);
							playEffect(1);
							
							// Slots are reused in a circle once nbTowers towers exist, which is
							// the number of tiles after cropping.
							towerI = (towerI + 1) % nbTowers;
						}
						
						comment[2].use();						
					}
				}
				
				active = false;
			}
		}
		
		TowerProject(float xi, float yi, float rangei, float dmgi, boolean[] tstMi, int vraieTouri, String nomi, int noteNoi, float noteFreqi, float notePani)
		
		{
			x = xi;
			y = yi;
			range = rangei;
			dmg = dmgi;
			teinte = (100.0f-dmg)*2;
			tstM = tstMi;
			active = true;
			vraieTour = vraieTouri;
			nomOrig = nomi;
			noteNo = noteNoi;
			noteFreq = noteFreqi;
			notePan = notePani;
		}
		
		// initialisation à faux
		// un appel de methode est demande après
		
		TowerProject(boolean b)
		
		{
			active = b;
		}
	}
	
	// bulles de commentaires
	
	class Infobulles
	
	{
		float x;
		float y;
		float sX;
		float sY;
		boolean visible;
		String label;
		float mB; // marge bouton
		
		public void setlabel(String s)
		
		{
			label = s;
		}
		
		public boolean getvisible()
		
		{
			return visible;
		}
		
		public void setvisible(boolean b)
		
		{
			visible = b;
		}
		
		public boolean actif()
		
		{
			// The hit box includes the left and top edges but excludes the right and bottom ones,
			// and an invisible bubble never counts.
			if (mouseX >= x && mouseY >= y && mouseX < x+sX && mouseY < y+sY && visible == true)
			
			{
				return true;
			}
			
			else
				
			{
				return false;
			}		
		}
		
		public void dessine()
		
		{
			if (visible == true)
			
			{
				noStroke();
			
				if (actif() == true && unBA() == false)
				
				{
					fill(0,0,255,128);
				}
				
				else
				
				{
					fill(0,0,255,64);
				}
				
				rect(x,y,sX,sY);
				fill(0);
				text(label,x+5+mB,y+5,sX-10-mB,sY-10);				
			}				
		}
		
		public void deplace()
		
		{
			x = mouseX - bEDiX;
			y = mouseY - bEDiY;
		}
		
		Infobulles(float xi, float yi, float sXi, float sYi, float mBi)
		
		{
			x = xi;
			y = yi;
			sX = sXi;
			sY = sYi;
			mB = mBi;
		}
	}
	
	// commentaires ruisseaux
	
	class Comments
	
	{
		String label;
		boolean used;
		
		public String getlabel()
		
		{
			return label;
		}
		
		public void use()
		
		{
			// Each hint is shown only once: later calls keep the current defComment.
			// gereInfobulles calls use() every frame, so this flag is what stops flicker.
			// initComments creates fresh objects, which resets the flags.
			if (used == false)
				
			{
				used = true;
				defComment = label;
			}
		}
		
		Comments(String s)
		
		{
			label = s;
			used = false;
		}
	}
	
	// les boutons sont cliquables, ils peuvent être dès fois placés sur des objets ayant aussi une méthode actif ()
	// il faut gérer l'actif en compte inter bouton
	
	class Boutons
	
	{
		float x;
		float y;
		float s = 50;
		int type = 0;
		int att;
		boolean visible = false;
		
		public boolean getvisible()
		
		{
			return visible;
		}
		
		public void setvisible(boolean b)
		
		{
			visible = b;
		}
		
		public boolean actif()
		
		{
			if (visible == true)
				
			{
				float xx = x;
				float yy = y;
				
				// att is an infobulle index. A button attached to a bubble is positioned relative
				// to it and moves with it.
				if (att != -1)
					
				{
					xx += infobulle[att].x;
					yy += infobulle[att].y;
				}
					
				if (mouseX >= xx && mouseY >= yy && mouseX < xx+s && mouseY < yy+s)
					
				{
					return true;
				}

				else

				{
					return false;
				}
			}
			
			else
				
			{
				return false;
			}
		}
		
		public void dessine()
		
		{
			if (visible == true)
			
			{
			
			float xx = x;
			float yy = y;
			
			if (att != -1)
				
				{
					xx += infobulle[att].x;
					yy += infobulle[att].y;
				}
			
			noStroke();
			
			if (actif() == true)
			{
				fill(64,192,208);
				ellipse(xx+s/2,yy+s/2,s+1,s+1);
			}
			
			else
			{
				fill(64,128,128);
				ellipse(xx+s/2,yy+s/2,s,s);
			}
			
			if (type == 1) // play
			
			{
				fill(0);
				triangle(xx+s/5, yy+s/5, xx+s*4/5, yy+s/2.f, xx+s/5, yy+s*4/5);
			}
			
			if (type == 2) // delete
				
			{
				stroke(0);
				strokeWeight(3);
				line(xx+s/3,yy+s/3,xx+s*2/3.f,yy+s*2/3.f);
				line(xx+s*2/3.f,yy+s/3,xx+s/3,yy+s*2/3.f);
			}
			
			if (type == 3) // add life
				
			{
				stroke(0);
				strokeWeight(3);
				line(xx+s/2.f,yy+s/3,xx+s/2.f,yy+s*2/3.f);
				line(xx+s*2/3.f,yy+s/2.f,xx+s/3,yy+s/2.f);
			}		
			}			
		}
		
		Boutons(float xi, float yi, int typei, int atti)
		
		{
			x = xi;
			y = yi;
			type = typei;
			att = atti;
		}
	}
	
	static public void main(String args[]) {
		PApplet.main(new String[] { "sketch_080507f" });
	}

	// sys
	int sizx = 500;
	int sizy = 500;
	Runtime runtime;
	Process process;

	// sons
	int sonLaserNo = 0;
	
	// statistiques
	int monnaie = 0;
	int vies = 20;
	boolean niveauOk = false;
	boolean nViable = false;
	int selectX = -1;
	int selectY = -1;
	String defComment;
	Comments[] comment = new Comments[9];
	Comments[] commentB = new Comments[9];
	int nbLangues = 2;
	int langue = 0;
	Infobulles[] infobulle = new Infobulles[3];
	// All three buttons sit in bubble 2. bnOk and bdTo share a spot: bnOk shows only before
	// the level is accepted, and bdTo needs a selected paving, which exists only afterwards.
	Boutons bnOk = new Boutons(5,5,1,2);
	Boutons bdTo = new Boutons(5,5,2,2);
	Boutons baVi = new Boutons(55,5,3,2);
	int bulleEnDepl = -1;
	float bEDiX;
	float bEDiY;
	boolean origVisibleOn = false;
	boolean perdu = false;
	boolean gagne = false;
	Ennemis[] ennemi;
	int ennemiI = -1;
	float timer = 1;
	int nbEnnemis = 0;
	boolean timerActif = false;
	
	// info drop
	byte fInput[]; // le tout est declare globalement pour etre accessible a tout le prog sans avoir a le repasser en argument
	float putX;
	float putY;
	boolean nPret; // permet de surseoir aux dessins d'ennemis et de tiles avant le largage d'un nouveau fichier
	String nomOrig;
	
	// PA5 etc
	OscP5 oscP5;
	NetAddress myRemoteLocation;
	SDrop drop;
	PFont font; // Global font variable, for Java
	
	// global tile
	int nbTX;
	int nbTY;
	int nbTiles;
	Tiles[][] tile;
	int tDX;
	int tDY;
	int tAX;
	int tAY;
	float tM; // taille moyenne un tile
	
	// global tower
	Towers[] tower;
	int nbTowers;
	int towerI = 0; // l'indice comme dans une boucle i++, incremente pour passer a la tour suivante
	TowerProject tProj = new TowerProject(false);
}
