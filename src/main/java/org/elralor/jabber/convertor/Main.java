package org.elralor.jabber.convertor;

import java.io.File;
import java.io.PrintWriter;

public class Main {
	
	private static PrintWriter pw = new PrintWriter(System.out, true);

	/**
	 * Needs exactly three arguments. A bad count or an unreadable path exits with status 1 before
	 * anything is written.
	 */
	public static void main(String[] args) {
		// check if correct arguments present
		if (args.length != 3) {
			pw.println("You must specify three arguments:\n\t* path to openfire exported user file\n\t* path to the output jabberd spool folder\n\t* target domain name (e.g. xmpp.example)");
			System.exit(1);
		}
		
		// check if openfire exported user file exists
		File openfireUserFile = new File(args[0]);
		if (!openfireUserFile.exists() || !openfireUserFile.canRead()) {
			pw.println("Supplied openfire exported user file does not exist!");
			System.exit(1);
		}
		
		// check if spool folder exists
		File spoolDir = new File(args[1]);
		// Only existence and readability are checked here. The domain subfolder is created later,
		// so the folder must also be writable.
		if (!spoolDir.exists() || !spoolDir.canRead()) {
			pw.println("Supplied spool folder does not exist!");
			System.exit(1);
		}
		
		// let's start conversion
		new Openfire2JabberdConvertor(openfireUserFile, spoolDir, args[2]);
	}
}
