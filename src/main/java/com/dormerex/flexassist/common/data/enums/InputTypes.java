/*
 * Enumerates six input kinds; getRandom scales Math.random by values().length to pick one.
 */
package com.dormerex.flexassist.common.data.enums;

public enum InputTypes
{
    CardScan,
    KeypadInput,
    KeyportInput,
    RequestExit,
    GenericButton,
    GenericSwitch;

    public static InputTypes getRandom()
    {
        return values()[(int) (Math.random() * values().length)];
    }
}
