package com.mibevia.beep;

/** The contacts or calls changed (UserUpdateService): the lists that show them read them again. */
public interface UsersUpdatedSignal {

     /**
      * Takes no arguments and returns nothing, so any effect happens through side effects.
      */
     void execute();
}
