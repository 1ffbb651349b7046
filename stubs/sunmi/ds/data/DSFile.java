// Stand-in for the second-screen (vice-screen) link library of an all-in-one POS device; not the
// vendor's code. Written from this project's calls only.
package sunmi.ds.data;

/** A file the second screen sends back (the stand-in's screen sends none). */
public class DSFile {
}
