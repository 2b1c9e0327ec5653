/*
 * Groups integer flag constants for context, event and data processing level categories. Within
 * each group every value is a distinct single bit, so several values can be combined with bitwise
 * OR and tested with AND.
 */
package com.alvotro.ms;

public class Flags {
  /**
   * Eight context values occupy the low byte, from 0x0001 up to 0x0080.
   */
  public static class Context_Class {
    public final static int DOMAIN=0x0001;
    public final static int NODE=0x0002;
    public final static int SCENE=0x0004;
    public final static int OBJ2D=0x0008;
    public final static int OBJ3D=0x0010; 
    public final static int DEVICE=0x0020;
    public final static int POSITIONER=0x0040;
    public final static int VISION=0x0080;
  }
 // Event flags 

 public static class Event_Class {
    /**
     * Combining values works bitwise, e.g. CMD | STATUS gives 0x0005.
     */
    public final static int CMD=0x0001;
    public final static int ACK=0x0002;
    public final static int STATUS=0x0004;
    public final static int CONFIG=0x0008;
    public final static int PROCCTL=0x0020;
    public final static int HEALTH=0x0040;
 
  }

    // Data Processing Levels 
    public static class Data_Processing_Level
    {
        /**
         * LVLn equals 1 shifted left by n, so LVL5 is 0x0020 (32) and LVL15 is 0x8000, filling all
         * sixteen low bits.
         */
        public final static int LVL0=0x0001;
        public final static int LVL1=0x0002;
        public final static int LVL2=0x0004;
        public final static int LVL3=0x0008;
        public final static int LVL4=0x0010;
        public final static int LVL5=0x0020; 
        public final static int LVL6=0x0040;
        public final static int LVL7=0x0080;
        public final static int LVL8=0x0100;
        public final static int LVL9=0x0200;
        public final static int LVL10=0x0400;
        public final static int LVL11=0x0800; 
        public final static int LVL12=0x1000;
        public final static int LVL13=0x2000;
        public final static int LVL14=0x4000;
        public final static int LVL15=0x8000;

    }
}
