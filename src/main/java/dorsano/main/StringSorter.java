/*
 * Sorts strings by char code with a ternary search tree kept in parallel arrays indexed by node
 * number, where node 0 means no child and node 1 is the root. insert adds one string and grows the
 * source and node arrays as needed. insert_step then walks or extends the tree one character at a
 * time. sort walks the tree in order and returns indexes into sourceArray, so uppercase letters
 * come before lowercase ones: "B" (66) comes before "a" (97).
 */
package dorsano.main;

import java.util.Arrays;

/**
 * Sorts strings by inserting them into a ternary search tree
 * and traversing the tree in order.
 */
public class StringSorter {

    /**
     * A node whose split char equals this value counts as unused and takes the next char that
     * reaches it.
     */
    public static char zeroChar = 0;
    public String[] sourceArray = null;
    private int sourceArrayInitSize = 0;
    private int sourceArrayIncSize = 0;
    public int numberOfSourceStrings = 0;
    private int runLength = 0;
    private int initSize = 0;
    private int incSize = 0;
    private String insertedString = null;
    private int insertedStringLength = 0;
    public char [] splitChar = null;
    public int [] lowKid = null;
    public int [] highKid = null;
    public int [] equalKid = null;
    public int [] infoRunLength = null;
    public int [] infoStringNumber = null;
    public String wantedString = null;
    public int wantedWordLength = 0;

    /**
     * Nodes 0 and 1 are reserved, so new nodes are numbered from 2.
     */
    public int nextAvailable = 2;
    public int nextWord = 0;

    public StringSorter(int initSize, int incSize,
                    int sourceArrayInitSize, int sourceArrayIncSize) {
	this.initSize = initSize;
	this.incSize = incSize;
        this.sourceArrayInitSize = sourceArrayInitSize;
        this.sourceArrayIncSize = sourceArrayIncSize;
    }

    public void insert(String insertedString, int runLength) {
        this.runLength = runLength;
        this.insertedString = insertedString;
        // An empty string makes insert_step throw StringIndexOutOfBoundsException at charAt(0).
        insertedStringLength = insertedString.length();

        if (sourceArray == null) {
            sourceArray = new String[sourceArrayInitSize];
            infoRunLength = new int[sourceArrayInitSize];
        } else if (numberOfSourceStrings == sourceArray.length) {
            String[] nsourceArray = new String[sourceArray.length +
                                               sourceArrayIncSize];
	    int[] ninfoRunLength = new int[sourceArray.length +
                                               sourceArrayIncSize];
            System.arraycopy(sourceArray, 0, nsourceArray, 0,
                             numberOfSourceStrings);
            System.arraycopy(infoRunLength, 0, ninfoRunLength, 0,
                             numberOfSourceStrings);
	    sourceArray = nsourceArray;
	    infoRunLength = ninfoRunLength;
	}

	if (splitChar == null) {
	    splitChar = new char[initSize + 1];
	    lowKid = new int[initSize + 1];
	    equalKid = new int[initSize + 1];
	    highKid = new int[initSize + 1];
	    infoStringNumber = new int[initSize + 1];
	}
	// One insert adds at most one node per character, so room for length + nextAvailable entries
	// is enough. With initSize 4 and incSize 3 the arrays hold 5; after "abc", nextAvailable is 4,
	// so "abd" needs 3 + 4 = 7 and the arrays grow to 8.
	if (insertedStringLength + nextAvailable > splitChar.length) {
	    int ln = splitChar.length;
	    for (;ln < ((insertedStringLength + nextAvailable));
		 ln += incSize)
		;

	    char [] nsplitChar = new char [ln];
	    int [] nlowKid = new int [ln];
	    int [] nhighKid = new int [ln];
	    int [] nequalKid = new int [ln];
	    int [] ninfoStringNumber = new int [ln];
	    // Only entries below nextAvailable are in use, so only those are copied.
	    System.arraycopy(splitChar, 0, nsplitChar, 0, nextAvailable);
	    System.arraycopy(lowKid, 0, nlowKid, 0, nextAvailable);
	    System.arraycopy(highKid, 0, nhighKid, 0, nextAvailable);
	    System.arraycopy(equalKid, 0, nequalKid, 0, nextAvailable);
	    System.arraycopy(infoStringNumber, 0, ninfoStringNumber, 0,
			     nextAvailable);
	    splitChar = nsplitChar;
	    lowKid = nlowKid;
	    highKid = nhighKid;
	    equalKid = nequalKid;
	    infoStringNumber = ninfoStringNumber;
	}

        insert_step(1, 0);
    }

    public int insert_step(int p, int i) {
	char splitChar_p = insertedString.charAt(i);
	// A 0 slot means the child does not exist yet, so a new node is taken.
	if (p == 0)
	    p = nextAvailable++;

	if (splitChar[p] == zeroChar)
	    splitChar[p] = splitChar_p;

	if (splitChar_p < splitChar[p])
	    lowKid[p] = insert_step(lowKid[p], i);
	else if (splitChar_p == splitChar[p]) {
            // On the last char the node records the string's 1-based number, so 0 still means no
            // string ends there. Inserting a string that is already present overwrites that
            // number, so sort returns only the latest copy's index.
            if (i + 1 == insertedStringLength) {
                infoStringNumber[p] = numberOfSourceStrings + 1;
                // runLength is stored plus one, at the string's index in sourceArray.
                infoRunLength[numberOfSourceStrings] = runLength + 1;
                sourceArray[numberOfSourceStrings] = insertedString;
                ++numberOfSourceStrings;
            }
	    else
                equalKid[p] = insert_step(equalKid[p], i + 1);
	}
	else
	    highKid[p] = insert_step(highKid[p], i);
        // Returning the node number lets the caller link a newly made child into its kid slot.
        return p;
    }

    /**
     * Returns 0-based indexes into sourceArray in ascending char-code order, one per distinct
     * string, or null if nothing was inserted.
     */
    public int[] sort() {
        // nothing has been inserted yet
        if(sourceArray == null) return null;
        int[] array = new int[numberOfSourceStrings];
        nextWord = 0;
        traverse(1, array);
        // The result is trimmed to the distinct strings found, which can be fewer than
        // numberOfSourceStrings after duplicates.
        return Arrays.copyOf(array, nextWord);
    }

    public void traverse(int p, int [] array) {
	if (p == 0)
	    return;
	// Low subtree, then node, then the longer strings through it, then high subtree gives
	// ascending order.
	traverse(lowKid[p], array);
	if (infoStringNumber[p] > 0) {
	    // A string that is a prefix of another comes first: "ab" ends at the 'b' node, before the
	    // equal subtree that holds "abc".
	    array[nextWord++] = infoStringNumber[p] - 1;
	}
	traverse(equalKid[p], array);
	traverse(highKid[p], array);
    }


}
