package com.calnotor.amp.auth.base;

import com.calnotor.omd.common.component.BasicComponent;

/**
 * 认证服务组件基类
 */
public class AuthBasicComponent extends BasicComponent {
}
