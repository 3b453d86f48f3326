package com.tallezo.visualmodeling.controller.file;

/**
 * @exclude
 */
class VmSimulationGraphClosure {

}
