/*
 * Serializable result of one addressing call: the candidate list, which stays null until a setter
 * fills it.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;
import java.util.List;

public class Response implements Serializable {

    private List<Candidate> candidates;

    public List<Candidate> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<Candidate> candidates) {
        this.candidates = candidates;
    }
}
