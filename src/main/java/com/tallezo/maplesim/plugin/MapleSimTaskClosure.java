package com.tallezo.maplesim.plugin;

/**
 * Has no members and is not used by the code here.
 */
class MapleSimTaskClosure {}
