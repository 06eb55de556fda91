/*
 * Holds a screen's PreparedAnswer entries in hash tables. Entries with a null subCodeD go into
 * plainEntries under their getKey value. Entries with a subCodeD go into keyedEntries and are also
 * grouped in a per-slot Vector in entriesBySlot. Name lookups try the plain entries first and then
 * the keyed ones, while the id and value-code lookups scan only the plain entries. splitGroups
 * asks the owning screen to partition the plain entries into three arrays, and getAt indexes the
 * second of them, so splitGroups must run before any index lookup.
 */
package navigation;

import app.questionstate.ScreenBase;
import app.util2.ValueUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EntryTable
{

    /**
     * Entries whose subCodeD is set, under getKey(); each one also sits in its slot's Vector in
     * entriesBySlot.
     */
    public final Hashtable keyedEntries = new Hashtable();
    /**
     * Entries with a null subCodeD, under getKey(); this is the only table that findBySlot,
     * getById, toArray, elements and splitGroups read.
     */
    public final Hashtable plainEntries = new Hashtable();
    /**
     * For each slot code (the Byte subCodeD), a Vector of the keyed entries that carry it, in the
     * order they were added.
     */
    public final Hashtable entriesBySlot = new Hashtable();
    public final Hashtable aliases = new Hashtable();
    /** The plain entries by answer key, under the names the script and screens read them by. */
    public final Hashtable answersByKey = plainEntries;
    /**
     * Another name for plainEntries, not a copy, so a change made through either name shows in
     * both.
     */
    public final Hashtable replies = plainEntries;
    /** The keyed entries by slot code (the answers of a dialog), the same table as entriesBySlot. */
    public final Hashtable dialogAnswers = entriesBySlot;
    public final ScreenBase owner;
    /**
     * Set by splitGroups from the owner's partition; null until splitGroups has run.
     */
    public PreparedAnswer firstGroup[];
    /**
     * The group that getAt and its aliases index into.
     */
    public PreparedAnswer secondGroup[];
    public PreparedAnswer thirdGroup[];
    /** The listed group again, under the names the screens read it by; set with it by splitGroups. */
    public PreparedAnswer answers[];
    public PreparedAnswer items[];

    public EntryTable(ScreenBase screenbase, Hashtable hashtable)
    {
        owner = screenbase;
    }

    /**
     * Adding an entry under a key that is already present replaces it in its table, but in the
     * keyed case the old entry stays in the slot Vector, so that Vector can then list both
     * entries.
     */
    public void addEntry(PreparedAnswer preparedanswer)
    {
        // Entries with a slot code go to the keyed table and are also grouped by slot
        Hashtable hashtable = preparedanswer.subCodeD == null ? plainEntries : keyedEntries;
        hashtable.put(preparedanswer.getKey(), preparedanswer);
        if(hashtable == keyedEntries)
        {
            Byte byte0 = preparedanswer.subCodeD;
            Vector vector = (Vector)entriesBySlot.get(byte0);
            if(vector == null)
            {
                vector = new Vector();
                entriesBySlot.put(byte0, vector);
            }
            vector.add(preparedanswer);
        }
    }

    /**
     * Matches on valueCode, not subCodeD, and scans only plainEntries in hash order; with several
     * matches the first one enumerated is returned, and with none the result is null.
     */
    public PreparedAnswer findBySlot(byte byte0)
    {
        for(Enumeration enumeration = plainEntries.elements(); enumeration.hasMoreElements();)
        {
            PreparedAnswer preparedanswer = (PreparedAnswer)enumeration.nextElement();
            if(preparedanswer.valueCode == byte0)
                return preparedanswer;
        }

        return null;
    }

    /**
     * Plain entries win over keyed ones under the same key; a null name returns null instead of
     * reaching Hashtable.get, which would throw.
     */
    public PreparedAnswer getByName(String s)
    {
        PreparedAnswer preparedanswer;
        if(s != null)
        {
            preparedanswer = (PreparedAnswer)plainEntries.get(s);
            if(preparedanswer == null)
                preparedanswer = (PreparedAnswer)keyedEntries.get(s);
        } else
        {
            preparedanswer = null;
        }
        return preparedanswer;
    }

    /**
     * Sorts a fresh array of the plain entries first, so when several entries share an answerId
     * the first in sorted order wins; every call pays for a sort.
     */
    public PreparedAnswer getById(short word0)
    {
        PreparedAnswer apreparedanswer[] = sortedEntries();
        for(int i = 0; i < apreparedanswer.length; i++)
        {
            PreparedAnswer preparedanswer = apreparedanswer[i];
            if(preparedanswer.answerId == word0)
                return preparedanswer;
        }

        return null;
    }

    /**
     * Builds the key as makeKey does, so id 5 gives "5_" followed by the text of the name, then
     * looks it up with the plain entries first.
     */
    public PreparedAnswer getByIdAndName(short word0, String s)
    {
        return getByName(PreparedReply.makeKey(word0, s));
    }

    /**
     * Collects the plain entries in the table's enumeration order into a new array.
     */
    public PreparedAnswer[] toArray()
    {
        Vector vector = new Vector();
        for(Enumeration enumeration = plainEntries.elements(); enumeration.hasMoreElements(); vector.addElement((PreparedAnswer)enumeration.nextElement()));
        return PreparedAnswer.toArray(vector);
    }

    /**
     * A live enumeration of the plain entries only; keyed entries are not included.
     */
    public Enumeration elements()
    {
        return plainEntries.elements();
    }

    public PreparedAnswer[] sortedEntries()
    {
        PreparedAnswer apreparedanswer[] = toArray();
        // Passes the first and the last index of the array, for example 0 and 4 when there are
        // five entries.
        ValueUtils.sortArray(apreparedanswer, 0, -1 + apreparedanswer.length, null);
        return apreparedanswer;
    }

    /**
     * Looks only in keyedEntries, unlike getByName; a null name makes Hashtable.get throw.
     */
    public PreparedAnswer getKeyed(String s)
    {
        return (PreparedAnswer)keyedEntries.get(s);
    }

    /**
     * Reads secondGroup, so splitGroups must have run first; an index at or past the end returns
     * null, while a negative index throws ArrayIndexOutOfBoundsException.
     */
    public PreparedAnswer getAt(int i)
    {
        if(i >= secondGroup.length)
            return null;
        else
            return secondGroup[i];
    }

    /**
     * Keeps the first three arrays that the owner's partitionEntries returns, with answers and
     * items set to the same array as secondGroup. addEntry and removeByName do not update the
     * groups, so this must run again after either.
     */
    public void splitGroups()
    {
        Enumeration enumeration = plainEntries.elements();
        PreparedAnswer apreparedanswer[][] = owner.partitionEntries(enumeration);
        firstGroup = apreparedanswer[0];
        secondGroup = apreparedanswer[1];
        answers = items = secondGroup;
        thirdGroup = apreparedanswer[2];
    }

    /**
     * Looks in keyedEntries only when nothing was removed from plainEntries. A keyed entry is also
     * taken out of its slot Vector, and that Vector stays in entriesBySlot even once it is empty.
     * A null name throws from Hashtable.remove.
     */
    public void removeByName(String s)
    {
        if(plainEntries.remove(s) == null)
        {
            PreparedAnswer preparedanswer = (PreparedAnswer)keyedEntries.remove(s);
            if(preparedanswer != null)
            {
                Byte byte0 = preparedanswer.subCodeD;
                Vector vector = (Vector)entriesBySlot.get(byte0);
                if(vector != null)
                    vector.remove(preparedanswer);
            }
        }
    }

    // The same lookups under the names their callers use.

    public PreparedAnswer get(int i)
    {
        return getAt(i);
    }

    public PreparedAnswer itemAt(int i)
    {
        return getAt(i);
    }

    public PreparedAnswer getAnswer(int i)
    {
        return getAt(i);
    }

    /**
     * Overloads get(int): the type of the argument decides between a name lookup and a group
     * index.
     */
    public PreparedAnswer get(String s)
    {
        return getByName(s);
    }

    public PreparedAnswer findByKey(String s)
    {
        return getByName(s);
    }

    public PreparedAnswer findReply(String s)
    {
        return getByName(s);
    }

    public PreparedAnswer find(short word0, String s)
    {
        return getByIdAndName(word0, s);
    }

    public PreparedAnswer lookup(short word0, String s)
    {
        return getByIdAndName(word0, s);
    }

    public PreparedAnswer findAnswer(short word0, String s)
    {
        return getByIdAndName(word0, s);
    }

    public PreparedAnswer findById(short word0)
    {
        return getById(word0);
    }

    /**
     * Matches on valueCode through findBySlot, not on subCodeD.
     */
    public PreparedAnswer findByType(byte byte0)
    {
        return findBySlot(byte0);
    }

    public PreparedAnswer getByValueCode(byte byte0)
    {
        return findBySlot(byte0);
    }

    public void remove(String s)
    {
        removeByName(s);
    }

    /** The plain entries in their sort order. */
    public PreparedAnswer[] getAll()
    {
        return sortedEntries();
    }

    /**
     * Returns the sorted plain entries, like getAll; each call sorts a new array.
     */
    public PreparedAnswer[] getReplies()
    {
        return sortedEntries();
    }

    public String toString()
    {
        // Shows only the plain entries; keyed entries are left out.
        return plainEntries.toString();
    }
}
