// Stand-in for the framework's task status listener: told when a command starts and completes.
package com.tallezo.mathdoc.controller;

public interface WmiStatusListener {

    void processTaskStart(WmiTask task);

    void processTaskCompletion(WmiTask task);
}
