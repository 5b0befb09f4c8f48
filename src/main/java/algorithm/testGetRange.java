/*
 * Prints the count of the Range list that Hilbert.getRange returns for level 22 and the box
 * spanned by two corner points, then each range's begin and end.
 */
package algorithm;

import java.util.List;

import storage.Point;
import storage.Range;

public class testGetRange {
    public static void main(String[] args) {
        Point leftBottom = new Point(611083, 104483, 1);
        Point rightTop = new Point(611085, 104486, 3);
        int level = 22;
        List<Range> rangeList = Hilbert.getRange(level, leftBottom, rightTop);
        System.out.println("rangelist size = " + rangeList.size());
        for(int i = 0; i < rangeList.size(); i++){
        	Range r = rangeList.get(i);
        	System.out.println(r.getBegin() + " : " + r.getEnd());
        }
    }
}
