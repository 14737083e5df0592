/**
 * Puts every element of this package in one qualified namespace.
 */
@XmlSchema(namespace = "http://japedo.jalvinor.com/config", elementFormDefault = XmlNsForm.QUALIFIED)
package com.jalvinor.japedo.config;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
