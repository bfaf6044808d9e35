package com.draroren.table;

import com.draroren.robot.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class serves as storage for grid artifacts grouped by colors
 */
class ColoredArtifactArray {
    /**
     * One row per color, laid out as [rgb, count, data...]. colors maps each rgb to its row,
     * assigned in order of first appearance.
     */
    private int [][ ] lines;
    private Map<Integer, Integer> colors = new HashMap<Integer, Integer>();
    private int initArrayLength = 50;
    private int resizeArrayLength = 20;
    private int initEntryLengthFactor = 5;
    private int resizeEntryLengthFactor = 5;
    /**
     * -1 accepts any data length. Offsets assume all entries of one color have the same length, so
     * calls for one color must pass the same count.
     */
    private int entryLength = -1;
    private int artifactCount = 0;
    ColoredArtifactArray() { }

    /** 
     * Creates a new ArtifactArray in which the data array to save will always
     * have the provided length.
     * 
     * @param entryLength the exact size of the data array saved in this
     * array
     */
    ColoredArtifactArray(int entryLength) {
        this.entryLength = entryLength;
    }
    
    void add(int rgb, int ... data) {
        int dlen = data.length;
        if (entryLength >= 0 && dlen != entryLength) {
            throw new IllegalArgumentException("The data must consist of " + getEntryLength() + 
                    " int numbers while this call has " + dlen + " ones!");
        }
        // Rows are allocated lazily, and again after clear().
        if (lines == null) lines = new int [initArrayLength][];
        Integer i = colors.get(rgb);
        int [] colorEntry;
        int index;
        if (i == null) {
            i = colors.size();
            // A new color reserves room for initEntryLengthFactor entries; with 4 ints that is
            // 2+5*4=22 slots.
            colorEntry = new int [2 + (initEntryLengthFactor * dlen)];
            colorEntry[0] = rgb;
            // Sets the count to 1.
            colorEntry[1] ++;
            // The row table grows by resizeArrayLength when the color count reaches its capacity.
            if (lines.length <= i) {
                int [][] temp = new int [lines.length + resizeArrayLength][];
                System.arraycopy(lines, 0, temp, 0, lines.length);
                lines = temp;
            }
            lines[i] = colorEntry;
            colors.put(rgb, i);
            index = 2;
        } else {
            colorEntry = lines[i];
            int cnt = colorEntry[1];
            index = 2 + cnt * dlen;
            // Grows by resizeEntryLengthFactor entries before writing. With 4 ints, the fifth
            // entry at offset 18 grows 22 slots to 42.
            if (colorEntry.length <= index + data.length) {
                int [] tmp = new int [colorEntry.length + (resizeEntryLengthFactor * data.length)];
                System.arraycopy(colorEntry, 0, tmp, 0, colorEntry.length);
                colorEntry = tmp;
                lines[i] = colorEntry;
            }
            colorEntry[1] = ++cnt;
        }
        for (int d : data) colorEntry[index++] = d;
        artifactCount ++;
    }
    
    Set<Integer> getColors() {
        // This is the map's live key view, not a copy.
        return colors.keySet();
    }
    
    void clear() {
        // Sizing settings and entryLength are kept.
        artifactCount = 0;
        lines = null;
        colors.clear();
    }
    
    /**
     * The returned array starts with the color int value, followed by the
     * number N of artifacts with this color and the N data entries.
     * 
     * @param rgb the color
     * @return the artifacts of the color or {@code null} if there are none
     */
    int [] getArtifacts(int rgb) {
        Integer i = colors.get(rgb);
        // Returns the internal row. Slots past 2+count*length are unused, and writes change stored
        // data.
        return i != null ? lines[i] : null;
    }
    
    void dump() {
        for (int color : getColors()) {
            Utils.debugArray(getArtifacts(color), "Color #" + color);
        }
    }

    public int getInitArrayLength() {
        return initArrayLength;
    }

    public void setInitArrayLength(int initArrayLength) {
        this.initArrayLength = initArrayLength;
    }

    public int getResizeArrayLength() {
        return resizeArrayLength;
    }

    public void setResizeArrayLength(int resizeArrayLength) {
        this.resizeArrayLength = resizeArrayLength;
    }

    public int getInitEntryLengthFactor() {
        return initEntryLengthFactor;
    }

    public void setInitEntryLengthFactor(int initEntryLengthFactor) {
        this.initEntryLengthFactor = initEntryLengthFactor;
    }

    public int getResizeEntryLengthFactor() {
        return resizeEntryLengthFactor;
    }

    public void setResizeEntryLengthFactor(int resizeEntryLengthFactor) {
        this.resizeEntryLengthFactor = resizeEntryLengthFactor;
    }

    public int getEntryLength() {
        return entryLength;
    }
    
    public int size() {
        return artifactCount;
    }
    
    public int getColorCount() {
        return colors.size();
    }
}
