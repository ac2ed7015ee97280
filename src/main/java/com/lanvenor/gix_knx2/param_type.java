/*
 * Defines the parameter kinds with fixed integer codes TEXT 0, NUMBER 1, BOOLEAN 2, ENUMERATION 3
 * and GRAT 4. UNKNOWN has code -1, and get_enum_value maps every other integer back to UNKNOWN, so
 * for example NUMBER goes to 1 and back to NUMBER. show_value gives each constant's label as text.
 */
package com.lanvenor.gix_knx2;

public enum param_type {
        UNKNOWN,
        TEXT,
        NUMBER,
        BOOLEAN,
        ENUMERATION,
        GRAT;

        public int get_int_value()
        {
            if( this == TEXT) return 0;
            if( this == NUMBER) return 1;
            if( this == BOOLEAN) return 2;
            if( this == ENUMERATION) return 3;
            if( this == GRAT) return 4;
            return -1;
        }

        /**
         * Instance method whose result depends only on the argument, not on the constant it is
         * called on.
         */
        public param_type get_enum_value( int value)
        {
            switch( value)
            {
                case 0: return TEXT;
                case 1: return NUMBER;
                case 2: return BOOLEAN;
                case 3: return ENUMERATION;
                case 4: return GRAT;

                default: return UNKNOWN;
            }
        }

        public String show_value()
        {
            switch( this)
            {
                case GRAT: return "GRAT";
                case BOOLEAN: return "BOOLEAN";
                case TEXT : return "TEXT";
                case NUMBER : return "NUMBER";
                case ENUMERATION : return "ENUMERATION";

                case UNKNOWN :
                default : return "UNKNOWN";
            }
        }

}
