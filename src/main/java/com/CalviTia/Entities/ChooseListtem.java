package com.CalviTia.Entities;

/**
 * Class for abstracting the list items
 */
public class ChooseListtem {
    /**
     * Both fields are final and are set once by the constructor.
     */
    public final String name;
    public final Type   type;


    public enum Type {PARENT, DIR, DOC}
    public ChooseListtem(Type type, String name) {
        this.type = type;
        this.name = name;
    }
}
