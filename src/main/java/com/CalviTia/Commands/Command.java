/*
 * Base for commands whose execute reports success as a boolean; the default does nothing and
 * returns false.
 */
package com.CalviTia.Commands;

public abstract class Command  {
    public boolean execute(){
        return false;
    }
}
