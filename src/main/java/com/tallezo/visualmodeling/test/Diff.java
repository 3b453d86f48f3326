package com.tallezo.visualmodeling.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Line by line comparison of two text files. The differences are printed to System.out in the
 * usual "diff" form (for example "3,4c3" followed by the "&lt;" and "&gt;" lines).
 */
public class Diff {

    private boolean _hasDiffs = false;

    public Diff() {
        super();
    }

    /**
     * Whether the last comparison found a difference (or could not read a file).
     */
    public boolean hasDiffs() {
        return _hasDiffs;
    }

    public void doDiff(String oldFile, String newFile) {
        // Reset so an earlier comparison's result does not carry over.
        _hasDiffs = false;
        List<String> a;
        List<String> b;
        try {
            a = readLines(oldFile);
            b = readLines(newFile);
        } catch (IOException e) {
            System.out.println("Unable to compare " + oldFile + " and " + newFile + ": " + e.getMessage());
            // A file that cannot be read counts as a difference.
            _hasDiffs = true;
            return;
        }

        // lcs[i][j] is the length of the longest common subsequence of a[i..] and b[j..]
        int n = a.size();
        int m = b.size();
        // The extra zero row and column are the base case for the end of either file.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }

        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && a.get(i).equals(b.get(j))) {
                i++;
                j++;
                continue;
            }
            // collect one block of changes up to the next common line
            int startI = i;
            int startJ = j;
            while ((i < n || j < m) && !(i < n && j < m && a.get(i).equals(b.get(j)))) {
                // Once the new file is used up, only old lines remain. Otherwise the old file is
                // advanced whenever doing so keeps the longest common length.
                if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
                    i++;
                } else {
                    j++;
                }
            }
            printBlock(a, b, startI, i, startJ, j);
            _hasDiffs = true;
        }
    }

    private static void printBlock(List<String> a, List<String> b, int startI, int endI, int startJ, int endJ) {
        // "a" means no old lines were taken and "d" means no new lines were taken.
        String kind = (startI == endI) ? "a" : (startJ == endJ) ? "d" : "c";
        // For an empty side the number is the count of lines before the change: an insertion at
        // the start prints "0a1".
        String left = (startI == endI) ? String.valueOf(startI) : range(startI + 1, endI);
        String right = (startJ == endJ) ? String.valueOf(startJ) : range(startJ + 1, endJ);
        System.out.println(left + kind + right);
        for (int k = startI; k < endI; k++) {
            System.out.println("< " + a.get(k));
        }
        if (kind.equals("c")) {
            System.out.println("---");
        }
        for (int k = startJ; k < endJ; k++) {
            System.out.println("> " + b.get(k));
        }
    }

    private static String range(int first, int last) {
        return (first == last) ? String.valueOf(first) : first + "," + last;
    }

    private static List<String> readLines(String fileName) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } finally {
            // Closed in finally, so the file is released even when reading fails.
            reader.close();
        }
        return lines;
    }
}
