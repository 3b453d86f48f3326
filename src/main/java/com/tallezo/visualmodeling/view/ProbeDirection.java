/*
 * Names the directions a probe can take, where a compound constant's first word is its main
 * direction and its second word a secondary one. getReverse maps each direction to its opposite,
 * and combine merges a main and a secondary plain direction into a compound one.
 */
package com.tallezo.visualmodeling.view;

/**
 * Enumeration of probe directions
 *
 */
public enum ProbeDirection {
    UNDEFINED, 
    UP,
    DOWN,
    LEFT,
    LEFT_DOWN,
    LEFT_UP,
    UP_LEFT,
    DOWN_LEFT,
    RIGHT,
    RIGHT_DOWN,
    RIGHT_UP,
    UP_RIGHT,
    DOWN_RIGHT;

    /**
     * Flips both parts and also swaps their order: UP_LEFT becomes RIGHT_DOWN, not DOWN_RIGHT, so
     * the main direction stays first. UNDEFINED has no case and yields null.
     */
    public ProbeDirection getReverse() {
        ProbeDirection reverse = null;
        switch(this) {
            case UP: reverse = DOWN;
                break;
            case DOWN: reverse = UP;
                break;
            case LEFT: reverse = RIGHT;
                break;    
            case RIGHT: reverse = LEFT;
                break;
            case UP_LEFT: reverse = RIGHT_DOWN;
                break;
            case UP_RIGHT: reverse = LEFT_DOWN;
                break;
            case DOWN_LEFT: reverse = RIGHT_UP;
                break;
            case DOWN_RIGHT: reverse = LEFT_UP;
                break;    
            case RIGHT_DOWN: reverse = UP_LEFT;
                break;
            case RIGHT_UP: reverse = DOWN_LEFT;
                break;
            case LEFT_DOWN: reverse = UP_RIGHT;
                break;
            case LEFT_UP: reverse = DOWN_RIGHT;
                break;
        }    
        return reverse;
    }

    public static ProbeDirection combine(ProbeDirection direction1, ProbeDirection direction2) {
        // direction1 comes back unchanged unless it is a plain direction and direction2 is a plain
        // direction at right angles to it. For example, combine(LEFT, UP) gives LEFT_UP, while
        // combine(UP, DOWN) and combine(UP_LEFT, RIGHT) return direction1 as it is.
        ProbeDirection result = direction1;  // assume the first direction is most important

        switch(direction1) {
            case UP: 
                switch(direction2) {
                    case LEFT: result = UP_LEFT;
                        break;
                    case RIGHT: result = UP_RIGHT;
                        break;
                }    
                break;
            case DOWN: 
                switch(direction2) {
                    case LEFT: result = DOWN_LEFT;
                        break;
                    case RIGHT: result = DOWN_RIGHT;
                        break;    
                }    
                break;
            case LEFT: 
                switch(direction2) {
                    case UP: result = LEFT_UP;
                        break;
                    case DOWN: result = LEFT_DOWN;
                        break;    
                }
                break;
            case RIGHT: 
                switch(direction2) {
                    case UP: result = RIGHT_UP;
                        break;
                    case DOWN: result = RIGHT_DOWN;
                        break;    
                }
                break;
        }    
        return result;
    }
};
