package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public interface ITransientOperationParameters extends SingularitySerializable {

}
