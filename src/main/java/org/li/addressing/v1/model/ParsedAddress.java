/*
 * Serializable bean pairing a primitive `double` score with a list of `ParsedFieldClassification`
 * entries. The score reads 0.0 until set and the list reads null; the list is stored and returned
 * by reference.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;
import java.util.List;

public class ParsedAddress implements Serializable {
    double score;

    List<ParsedFieldClassification> classifications;

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public List<ParsedFieldClassification> getClassifications() {
        return classifications;
    }

    public void setClassifications(List<ParsedFieldClassification> classifications) {
        this.classifications = classifications;
    }
}
