// Stand-in for part of the label printer SDK (the rest of it is this project's own code under
// com/bixolon/labelprinter); not the vendor's code. Written from this project's calls only.
package com.bixolon.labelprinter.utility;

/** Pieces of the printer's command language. */
public class Command {

    /** Ends every command line (two bytes: CR LF). */
    public static final String TERMINATER = "\r\n";
}
