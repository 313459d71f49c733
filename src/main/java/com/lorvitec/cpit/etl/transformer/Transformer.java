/*
 * Contract for a step that takes a Conf and a DataSet, numbered by thread, and returns a DataSet.
 */
package com.lorvitec.cpit.etl.transformer;

import com.lorvitec.cpit.etl.Conf;
import com.lorvitec.cpit.etl.DataSet;

abstract public class Transformer {
    abstract public DataSet transform(int thread_number, Conf conf, DataSet data);
}
