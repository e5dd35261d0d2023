package com.brilalix.com.bean.picedit;

import com.brilalix.com.bean.KeyValue;

/** One label/value line of a shared transaction picture. */
public class LabelText extends KeyValue {
}
