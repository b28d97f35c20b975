/*
 * Stand-in for the native libraries c++_shared and marsxlog that XlogHelper loads by name: the
 * build makes an empty shared object of this file under each name. The appender's work is done in
 * Java by the stand-in com.tencent.mars.xlog classes.
 */
