package com.mibevia.beep;

public interface Action {

     /**
      * Takes no arguments and returns nothing, so any effect happens through side effects.
      */
     void execute();
}
