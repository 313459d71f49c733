package com.lorvitec.cpit.etl;

import com.lorvitec.cpit.etl.transformer.Transformer;

/** A user's transformer module: traces "transform N" and returns a new dataset whose DS_SYSNM values end with "+N". */
public class StepTraceTransformer extends Transformer {
	@Override
	public DataSet transform(int n, Conf conf, DataSet in) {
		StepTraceAction.trace(conf, "transform " + n);
		try {
			DataSet out = new DataSet(in.getName());
			out.setColumns(in.getColumns());
			out.setDatasetId(in.getDatasetId());
			int c = in.findColumn("DS_SYSNM");
			for (int i = 0; i < in.size(); i++) {
				String[] row = in.getRow(i);
				row[c] += "+" + n;
				out.addRow(row);
			}
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
