package util;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class XmlUtil {

	// Converte um objeto JAXB no texto XML correspondente
	public static String objectToXml(Object objeto) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(objeto.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter xml = new StringWriter();
		marshaller.marshal(objeto, xml);
		return xml.toString();
	}
}
