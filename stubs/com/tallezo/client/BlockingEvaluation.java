// Stand-in for the engine connection: an evaluation whose caller waits for its answer. With no
// engine present the answer is always an error result, which becomes the evaluation's result.
package com.tallezo.client;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelErrorResult;

public abstract class BlockingEvaluation {

    private final int _kernelID;
    private final KernelListener _parent;
    private Object _result;
    private Object _pendingResult;
    private int _pendingPriority = Integer.MIN_VALUE;
    private boolean _done;

    protected BlockingEvaluation(int kernelID, KernelListener parent) {
        _kernelID = kernelID;
        _parent = parent;
    }

    protected abstract String getCommand();

    /** Called once the evaluation has ended. */
    protected void update() {
    }

    /** Whether an error result is kept as its formatted message text. */
    protected boolean formatErrorResults() {
        return false;
    }

    protected BlockingListener getBlockingListener() {
        return new BlockingListener(this);
    }

    /** Sends the command and waits until the evaluation has ended, then calls update(). */
    public void process() {
        synchronized (this) {
            _done = false;
        }
        KernelProxy.getInstance().evaluate(_kernelID, getBlockingListener(), getCommand());
        synchronized (this) {
            while (!_done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        update();
    }

    public Object getResult() {
        return _result;
    }

    public void setResult(Object result) {
        _result = result;
    }

    public Object getPendingResult() {
        return _pendingResult;
    }

    /** Keeps the value unless a pending result of higher priority is already kept. */
    public void setPendingResult(Object pendingResult, int priority) {
        if (priority >= _pendingPriority) {
            _pendingResult = pendingResult;
            _pendingPriority = priority;
        }
    }

    synchronized void finish() {
        _done = true;
        notifyAll();
    }

    /** The listener that collects the answer of a BlockingEvaluation. */
    public static class BlockingListener extends KernelAdapter {

        protected BlockingEvaluation evaluator;

        public BlockingListener(BlockingEvaluation evaluator) {
            this.evaluator = evaluator;
        }

        @Override
        public KernelListener getParentListener() {
            return evaluator._parent;
        }

        @Override
        public boolean processRealMath(KernelEvent event) {
            evaluator.setResult(event.getDag());
            return true;
        }

        @Override
        public boolean processError(KernelEvent event) {
            if (evaluator.formatErrorResults()) {
                evaluator.setResult(DagUtil.createStringDag(KernelErrorResult.parseErrorMessage(event).getText()));
            } else {
                evaluator.setResult(event.getDag());
            }
            return true;
        }

        @Override
        public boolean processWarning(KernelEvent event) {
            evaluator.setPendingResult(DagUtil.createStringDag(event.getText()), 0);
            return true;
        }

        @Override
        public boolean processComputationStateChange(KernelEvent event) {
            if ("EVALEND".equals(event.getStreamName())) {
                evaluator.finish();
            }
            return false;
        }
    }
}
