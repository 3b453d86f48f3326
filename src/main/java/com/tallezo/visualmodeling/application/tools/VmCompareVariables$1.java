package com.tallezo.visualmodeling.application.tools;

/**
 * Declares no fields or methods.
 */
class VmCompareVariables$1
{
}
