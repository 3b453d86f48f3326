package com.tallezo.visualmodeling.model;

/**
 * This class encapsulates simulation options that are used to
 * construct the options() call to the simulation engine which
 * controls how the system is simulated.
 */
public class VmSimulationOptions {

    /*
     * General simulation options.
     */
    private double _simtime = 10;
    /**
     * Passed unchanged as the method option unless setSolver maps a qualified name.
     */
    private String _solver = "rkf45";

    /*
     * Adaptive stepsize solver options.
     */
    private boolean _adaptive = true;
    private int _numpoints = 200;
    private double _relerr = 1.0E-7, _abserr = 1.0E-7;

    /*
     * Fixed stepsize solver options.
     */
    private double _fixedStep = 0.001;
    /**
     * Not written by getOptionString; only held for callers.
     */
    private int _maxsteps = 400000;

    private boolean _compile = false;

    // Animation properties.
    private boolean _animate = false;
    private float _playTime = 0.0f;
    private float _fps = 30.0f;
    private float _radius = 0.0f;

    /**
     * Constructs a simulation options object that sets sane
     * defaults for the various parameters.
     */
    public VmSimulationOptions() {
    }

    /**
     * This constructs a string that can be used as the <option>
     * field of the simulate() call.
     * 
     * @return	the option string.
     */
    public String getOptionString() {

        // Builds e.g. "0..10.0, method = rkf45, adaptiveStepSolver = true, abserr = 1.0E-7, relerr
        // = 1.0E-7, minpoints = 200, compile=false" with the defaults.
        StringBuffer optBuf = new StringBuffer();

        optBuf.append("0..");
        optBuf.append(getSimulationTime());
        optBuf.append(", method = ");
        optBuf.append(getSolver());

        optBuf.append(", adaptiveStepSolver = ");
        if (isAdaptive()) {
            optBuf.append("true");
            optBuf.append(", abserr = ");
            optBuf.append(getAbsError());
            optBuf.append(", relerr = ");
            optBuf.append(getRelError());
        } else {
            optBuf.append("false");
            optBuf.append(", stepsize=");
            optBuf.append(getStepSize());
        }

        // minpoints is raised when animating so that there is at least one output point per frame.
        optBuf.append(", minpoints = ");

        int minPoints = 0;
        if (_animate) {
            double timeScaler;
            // A playback time of zero means play back over the full simulation time.
            if (_playTime == 0.0f) {
                timeScaler = _simtime;
            } else {
                timeScaler = _playTime;
            }

            // E.g. 10 s at 30 fps gives 300, which beats the default 200; rounding up keeps a
            // fractional final frame.
            minPoints = (int) Math.ceil(timeScaler * _fps);
        }

        optBuf.append(Math.max(minPoints, getNumPoints()));

        optBuf.append(", compile=");
        optBuf.append(isCompile());

        return optBuf.toString();
    }

    /**
     * This returns the relative error.
     * 
     * @return the relative error.
     */
    public double getRelError() {
        return _relerr;
    }

    /**
     * This sets the relative error 
     * 
     * @param value the relative error.
     */
    public void setRelError(double value) {
        _relerr = value;
    }

    /**
     * This returns the absolute error.
     * 
     * @return the absolute error.
     */
    public double getAbsError() {
        return _abserr;
    }

    /**
     * This sets the absolute error.
     * 
     * @param value the absolute error.
     */
    public void setAbsError(double value) {
        _abserr = value;
    }

    /**
     * This returns the simulation time.
     * 
     * @return the simulation time
     */
    public double getSimulationTime() {
        return _simtime;
    }

    /**
     * This sets the simulation time.
     * 
     * @param value the simulation time
     */
    public void setSimulationTime(double value) {
        _simtime = value;
    }

    /**
     * This returns the solver method to use for the simulation.
     * 
     * @return the solver type
     */
    public String getSolver() {
        return _solver;
    }

    /**
     * This sets the solver method to use for the simulation.
     * 
     * @param value the solver type
     */
    public void setSolver(String value) {
        // pos > 0 means a leading dot (".x") is kept as given rather than mapped.
        int pos = value.lastIndexOf(".");
        if (pos > 0) {
            // A qualified solver name is mapped to its DAE variant.
            _solver = value.substring(pos + 1) + "_dae";
        } else {
            _solver = value;
        }

    }

    /**
     * This returns whether an adaptive stepsize solver is used or not.
     * 
     * @return true if an adaptive stepsize solver is are used or not
     */
    public boolean isAdaptive() {
        return _adaptive;
    }

    /**
     * If true an adaptive stepsize solver is used, otherwise
     * a fixed stepsize method is used.
     * 
     * @param value true if and adaptive stepsize solver is used
     */
    public void setAdaptive(boolean value) {
        _adaptive = value;
    }

    /**
     * This returns the minimum number of points used to for
     * the simulation.
     * 
     * @return the points minimum number of points used for the simulation.
     */
    public int getNumPoints() {
        return _numpoints;
    }

    /**
     * The sets minimum number of points used for for
     * the simulation.
     * 
     * @param value the minimum number of points for the simulation
     */
    public void setNumPoints(int value) {
        _numpoints = value;
    }

    /**
     * This returns the stepsize for the fixed stepsize solver.
     * 
     * @return the stepsize
     */
    public double getStepSize() {
        return _fixedStep;
    }

    /**
     * This sets the step size of the fixed stepsize solver.
     * 
     * @param value the size of the step
     */
    public void setStepSize(double value) {
        _fixedStep = value;
    }

    /**
     * This returns the maximum number of steps in the interval.
     * 
     * @return the maximum number of step in the interval.
     */
    public int getMaxSteps() {
        return _maxsteps;
    }

    /**
     * This sets the maximum number of steps in the interval.
     * 
     * @param value the maximum number of steps in the interval.
     */
    public void setMaxSteps(int value) {
        _maxsteps = value;
    }

    /**
     * This returns whether compilation is turned on for the simulation.
     * 
     * @return true if compilation is turned on, otherwise false.
     */
    public boolean isCompile() {
        return _compile;
    }

    /**
     * This sets whether compilation is turned on for the simulation.
     * 
     * @param value true if compilation is turned on, otherwise false.
     */
    public void setCompile(boolean value) {
        _compile = value;
    }

    /**
     * This sets whether animation is turned on for the simulation.
     * 
     * @param value true if animation is turned on, otherwise false.
     */
    public void setAnimation(boolean value) {
        _animate = value;
    }

    /**
     * This returns whether animation is turned on for the simulation.
     * 
     * @return true if animation is turned on, otherwise false.
     */
    public boolean animate() {
        return _animate;
    }

    public void setPlaybackTime(float value) {
        _playTime = value;
    }

    public float getPlaybackTime() {
        return _playTime;
    }

    public float getFps() {
        return _fps;
    }

    public void setFps(float fps) {
        this._fps = fps;
    }

    public float getRadius() {
        return _radius;
    }

    public void setRadius(float radius) {
        this._radius = radius;
    }

}
