/*
 * Two `LookupType` constants labelled by their field names; being lambdas, they match only
 * themselves under `equals`, so compare by `label()`.
 */
package org.li.addressing.v1.model;

import org.li.addressing.v1.LookupType;

public class LookupTypes {

    public static final LookupType PB_KEY= () -> "PB_KEY";
    public static final LookupType GNAF_PID = () -> "GNAF_PID";

}
