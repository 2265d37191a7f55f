/*
 * Lists the playback states; each constant overrides toString to return a bracketed tag such as
 * "[[PLAY]]" instead of its constant name, so printing a state gives that tag.
 */
package com.evteren.songsanddragons.enums;

public enum PlaybackState {

    PLAYING {
        @Override
        public String toString() {
            return "[[PLAY]]";
        }
    },

    STOPPED {
        @Override
        public String toString() {
            return "[[STOP]]";
        }
    },

    PAUSED {
        @Override
        public String toString() {
            return "[[PAUSE]]";
        }
    },

    ERROR {
        @Override
        public String toString() {
            return "[[ERROR]]";
        }
    },

    DEBUG {
        @Override
        public String toString() {
            return "[[DEBUG]]";
        }
    },

    WAITING {
        @Override
        public String toString() {
            return "[[WAITING]]";
        }
    }
}
