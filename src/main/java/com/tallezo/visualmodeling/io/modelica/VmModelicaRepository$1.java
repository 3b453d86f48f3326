package com.tallezo.visualmodeling.io.modelica;

class VmModelicaRepository$1
{
}
