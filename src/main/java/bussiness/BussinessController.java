/*
 * Builds and sends the XML messages for the fiscal document distribution and event-reception web
 * services, and supplies helpers around them. Query and download-by-key requests are built from
 * JAXB DistDFeInt objects, with CT-e queries delegated to BussinessCTe. They are sent with
 * getDownloadNfe, and the returned string can be parsed with getXmlReturnToDoc and read with
 * getNodeValueFromDocument. Manifestation events are built as concatenated strings that differ
 * only in event code, description and, in one case, a justification; buildManifestacaoNFe posts
 * such an XML with a header carrying the state code. Other helpers format dates and CNPJ/CPF
 * masks, compute a modulo 11 check digit, read and write files, and scan a JTable for a key; the
 * only state is one constant.
 */
package bussiness;

import br.inf.portalfiscal.nfe.DistDFeInt;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeLocator;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeSoap;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseNfeDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseResponseNfeDistDFeInteresseResult;
import br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JTable;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import util.XmlUtil;

public class BussinessController {

    /**
     * Fifteen zeros used as a left-pad source for ultNSU, so the padded result is 15 characters
     * long whenever the input is at most 15.
     */
    final String ZEROS = "000000000000000";

//Transforma os bytes de String em formato Document
    public Document getXmlReturnToDoc(String xml) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            // Refusing DOCTYPE declarations means a response that contains one fails to parse
            // instead of being expanded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document doc = null;
        try {
            // If the factory setup failed above, builder is still null and this throws
            // NullPointerException. A parse failure reaches the caller as an IOException.
            doc = builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            e.printStackTrace();
            throw new IOException("Resposta XML inválida", e);
        }
        return doc;
    }


    //MONTA XML ENVIO PARA CONSULTA DE NF NO WS
    public String getXmlEnvioConsultaDestFactory(String tpAmbiente,
                                                 String CNPJ,
                                                 String CPF,
                                                 String ultNSU,
                                                 String ufAutor, boolean isCTe) throws JAXBException {
        String xml = "";
        // CT-e requests are built entirely by BussinessCTe, which receives no CPF, so CPF is
        // ignored on this path.
        if (isCTe) {
            xml = BussinessCTe.getXmlEnvioConsultaDestFactory(tpAmbiente,
                                                              CNPJ,
                                                              ultNSU,
                                                              ufAutor);
        } else {
            DistDFeInt distDFeInt = new DistDFeInt();
            distDFeInt.setVersao("1.00");
            // An empty CNPJ selects the CPF branch; a null CNPJ throws NullPointerException here.
            if (!CNPJ.isEmpty()) {
                distDFeInt.setCNPJ(CNPJ);
            } else {
                distDFeInt.setCPF(CPF);
            }
            distDFeInt.setCUFAutor(ufAutor);
            distDFeInt.setTpAmb(tpAmbiente);

            //Ultimo NSU Consultado

            DistDFeInt.DistNSU nsu = new DistDFeInt.DistNSU();
            // Takes only as many zeros as are missing and prepends them: ultNSU "123" keeps
            // ZEROS.substring(3), twelve zeros, giving "000000000000123". An ultNSU longer than 15
            // characters makes substring throw StringIndexOutOfBoundsException.
            nsu.setUltNSU(ZEROS.substring(ultNSU.length()) + ultNSU);
            distDFeInt.setDistNSU(nsu);
            xml = XmlUtil.objectToXml(distDFeInt);
        }
        return xml;
    }

    //Monta xml de envio de download de NFe no WS pela chave
    public String getXmlEnvioDownloadPorChave(String tpAmbiente,
                                              String CNPJ,
                                              String CPF,
                                              String chaveNFe,
                                              String ufAutor, boolean isCTe) throws JAXBException {
        String xml = "";
        // For CT-e nothing is built, so a CT-e caller gets an empty string back.
        if (!isCTe) {
            DistDFeInt distDFeInt = new DistDFeInt();
            // Download by key uses layout version "1.01" and a consChNFe element, while the NSU
            // query above uses "1.00" and distNSU.
            distDFeInt.setVersao("1.01");
            distDFeInt.setTpAmb(tpAmbiente);
            distDFeInt.setCUFAutor(ufAutor);

            // Same choice as in the query builder, written the other way round: CPF is used only
            // when CNPJ is empty, and a null CNPJ throws NullPointerException.
            if (CNPJ.isEmpty()) {
                distDFeInt.setCPF(CPF);
            } else {
                distDFeInt.setCNPJ(CNPJ);
            }
            DistDFeInt.ConsChNFe chNFe = new DistDFeInt.ConsChNFe();

            chNFe.setChNFe(chaveNFe);

            //Chave NFe
            distDFeInt.setConsChNFe(chNFe);
            xml = XmlUtil.objectToXml(distDFeInt);
        }
        return xml;
    }

    //Busca o valor de uma tag no XML retornado pelo WS
    public String getNodeValueFromDocument(Document doc,
                                           String node) {
        String value = "";
        try {
            // This assumes XPathAPI returns a NodeList for the given expression. If it returns
            // some other node type the cast fails. When nothing matches, or the tag is empty, the
            // value stays "".
            NodeList tag = (NodeList) XPathAPI.selectSingleNode(doc, node);
            // item(0) is the first entry of that list. getNodeValue gives text only when that
            // entry is a text node; for an element it returns null, and that null is what the
            // method then returns.
            Node tagValue = tag == null ? null : tag.item(0);
            if (tagValue != null)
                value = tagValue.getNodeValue();

        } catch (TransformerException e) {

            e.printStackTrace();
        }

        return value;
    }

    //Envia o pedido de distribuicao ao WS e retorna o conteudo da resposta
    public String getDownloadNfe(String xmlEnvioDownload,
                                 String uf) throws IOException {
        NFeDistribuicaoDFeSoap stub = null;
        NfeDistDFeInteresseResponseNfeDistDFeInteresseResult result = null;

        NFeDistribuicaoDFeLocator locator = new NFeDistribuicaoDFeLocator();
        try {

            stub = locator.getNFeDistribuicaoDFeSoap();
            NfeDistDFeInteresseNfeDadosMsg msgEnvio = new NfeDistDFeInteresseNfeDadosMsg(xmlEnvioDownload);
            // Any SOAP, parse or service-lookup failure is rethrown below as IOException with the
            // cause kept, so callers handle a single exception type.
            result = stub.nfeDistDFeInteresse(msgEnvio);
        } catch (SAXException | IOException | ParserConfigurationException | ServiceException e) {

            e.printStackTrace();
            throw new IOException("Falha no serviço de distribuição", e);
        }

        // The uf argument is not used.
        return result.getRetorno();

    }

    //Obter a data e hora da máquina
    public String getDateTemporalType() {

        // XXX prints the offset with a colon, such as -03:00, and prints Z when the offset is
        // zero; the time is taken in the machine's default time zone.
        SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        GregorianCalendar calendar = new GregorianCalendar();
        Date data = calendar.getTime();
        return formatador.format(data);
    }

    public static String getDateType(String oldFormat,
                                     String newFormat,
                                     String dataTexto) throws ParseException {
        // Parsing uses the default lenient mode, so out-of-range fields roll over (month 13
        // becomes January of the next year), and text left after a successful match is ignored; a
        // ParseException reaches the caller.
        DateFormat formatador = new SimpleDateFormat(oldFormat);
        Date formatoData = formatador.parse(dataTexto);
        DateFormat formatador1 = new SimpleDateFormat(newFormat);
        return formatador1.format(formatoData);
    }

    public String getDateTemporalType(String oldFormat,
                                      String newFormat,
                                      String dataTexto,
                                      String hora) throws ParseException {
        DateFormat formatador = new SimpleDateFormat(oldFormat);
        Date formatoData = formatador.parse(dataTexto);
        DateFormat formatador1 = new SimpleDateFormat(newFormat);
        String novoFormato = formatador1.format(formatoData);

        // hora is appended without checks, so it must already be in the time-and-offset form the
        // receiver expects. For example, with old format "dd/MM/yyyy", new format "yyyy-MM-dd" and
        // hora "10:30:00-03:00", the result is the reformatted date followed by "T10:30:00-03:00".
        novoFormato += "T" + hora;
        return novoFormato;
    }

    //APENAS MONTA XML DE ENVIO
    public String getXmlManifestacaoConfirmacaoDaOperacao(String idLote,
                                                          String chave,
                                                          String cOrgao,
                                                          String tpAmbiente,
                                                          String cnpj,
                                                          String cpf,
                                                          String dhEvento) {
        // The event Id is "ID" + event code 210200 + chave + "01". The "01" is the two-digit form
        // of nSeqEvento 1, so the two must change together.
        StringBuilder xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        // idLote, chave, cOrgao, tpAmbiente, cnpj, cpf and dhEvento are inserted without escaping,
        // so they must not contain markup characters.
        xml.append("<idLote>").append(idLote).append("</idLote>");
        xml.append("<evento versao=\"1.00\">");
        xml.append("<infEvento Id=\"ID210200").
                append(chave).
                append("01").
                append("\">");
        xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
        xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
        // A non-empty cnpj wins, and cpf is written only when cnpj is empty; a null cnpj throws
        // NullPointerException.
        if (!cnpj.isEmpty()) {
            xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
        } else {
            xml.append("<CPF>").append(cpf).append("</CPF>");
        }
        xml.append("<chNFe>").append(chave).append("</chNFe>");
        xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
        xml.append("<tpEvento>210200").append("</tpEvento>");
        xml.append("<nSeqEvento>1").append("</nSeqEvento>");
        xml.append("<verEvento>1.00").append("</verEvento>");
        xml.append("<detEvento versao=\"1.00\">");
        xml.append("<descEvento>Confirmacao da Operacao").append("</descEvento>");
        xml.append("</detEvento>");
        xml.append("</infEvento>");
        xml.append("</evento>");

        xml.append("</envEvento>");
        return xml.toString();
    }

    //APENAS MONTA XML DE ENVIO
    public String getXmlManifestacaoCienciaDaOperacao(String idLote,
                                                      String chave,
                                                      String cOrgao,
                                                      String tpAmbiente,
                                                      String cnpj,
                                                      String cpf,
                                                      String dhEvento) {
        // Same layout as the confirmation builder; only the event code 210210 (in both Id and
        // tpEvento) and the description differ.
        StringBuilder xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        xml.append("<idLote>").append(idLote).append("</idLote>");
        xml.append("<evento versao=\"1.00\">");

        xml.append("<infEvento Id=\"ID210210").
                append(chave).
                append("01").
                append("\">");
        xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
        xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
        if (!cnpj.isEmpty()) {
            xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
        } else {
            xml.append("<CPF>").append(cpf).append("</CPF>");
        }
        xml.append("<chNFe>").append(chave).append("</chNFe>");
        xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");

        xml.append("<tpEvento>210210").append("</tpEvento>");
        xml.append("<nSeqEvento>1").append("</nSeqEvento>");
        xml.append("<verEvento>1.00").append("</verEvento>");
        xml.append("<detEvento versao=\"1.00\">");

        xml.append("<descEvento>Ciencia da Operacao").append("</descEvento>");

        xml.append("</detEvento>");
        xml.append("</infEvento>");
        xml.append("</evento>");

        xml.append("</envEvento>");
        return xml.toString();
    }

    //APENAS MONTA XML DE ENVIO
    public String getXmlManifestacaoDesconhecimentoDaOperacao(String idLote,
                                                              String chave,
                                                              String cOrgao,
                                                              String tpAmbiente,
                                                              String cnpj,
                                                              String cpf,
                                                              String dhEvento) {
        // Same layout as the confirmation builder; only the event code 210220 (in both Id and
        // tpEvento) and the description differ.
        StringBuilder xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        xml.append("<idLote>").append(idLote).append("</idLote>");
        xml.append("<evento versao=\"1.00\">");
        xml.append("<infEvento Id=\"ID210220").
                append(chave).
                append("01").
                append("\">");
        xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
        xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
        if (!cnpj.isEmpty()) {
            xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
        } else {
            xml.append("<CPF>").append(cpf).append("</CPF>");
        }
        xml.append("<chNFe>").append(chave).append("</chNFe>");
        xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
        xml.append("<tpEvento>210220").append("</tpEvento>");
        xml.append("<nSeqEvento>1").append("</nSeqEvento>");
        xml.append("<verEvento>1.00").append("</verEvento>");
        xml.append("<detEvento versao=\"1.00\">");
        xml.append("<descEvento>Desconhecimento da Operacao").append("</descEvento>");
        xml.append("</detEvento>");
        xml.append("</infEvento>");
        xml.append("</evento>");

        xml.append("</envEvento>");
        return xml.toString();
    }

    //APENAS MONTA XML DE ENVIO
    public String getXmlManifestacaoOperacaoNaoRealizada(String idLote,
                                                         String chave,
                                                         String cOrgao,
                                                         String tpAmbiente,
                                                         String cnpj,
                                                         String cpf,
                                                         String dhEvento,
                                                         String justificativa) {
        // Same layout as the other builders, plus an xJust element; the event code 210240 appears
        // in both Id and tpEvento.
        StringBuilder xml = new StringBuilder();

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        xml.append("<idLote>").append(idLote).append("</idLote>");
        xml.append("<evento versao=\"1.00\">");
        xml.append("<infEvento Id=\"ID210240").
                append(chave).
                append("01").
                append("\">");
        xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
        xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
        if (!cnpj.isEmpty()) {
            xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
        } else {
            xml.append("<CPF>").append(cpf).append("</CPF>");
        }
        xml.append("<chNFe>").append(chave).append("</chNFe>");
        xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
        xml.append("<tpEvento>210240").append("</tpEvento>");
        xml.append("<nSeqEvento>1").append("</nSeqEvento>");
        xml.append("<verEvento>1.00").append("</verEvento>");
        xml.append("<detEvento versao=\"1.00\">");
        xml.append("<descEvento>Operacao nao Realizada").append("</descEvento>");
        // String.valueOf turns a null justificativa into the text "null". Only & and < are
        // escaped, and & is replaced first so the ampersand produced by &lt; is not escaped again.
        xml.append("<xJust>").append(String.valueOf(justificativa).replace("&", "&amp;").replace("<", "&lt;")).append("</xJust>");

        xml.append("</detEvento>");
        xml.append("</infEvento>");
        xml.append("</evento>");
        xml.append("</envEvento>");
        return xml.toString();
    }

    //CRIA ARQUIVO XML CONTENDO O CONTEÚDO DA NFE
    public void CreateNFeXmlArchive(String archiveContent,
                                    String archiveCreatePath) throws IOException {
        // Opening the stream truncates any existing file at that path; if opening fails, nothing
        // is written and there is nothing to close.
        FileOutputStream file = new FileOutputStream(new File(archiveCreatePath));
        try {
            // getBytes uses the platform default charset, so content that is not ASCII may not
            // match the UTF-8 declared in the XML. A failed write reaches the caller.
            file.write(archiveContent.getBytes());
        } finally {
            file.close();
        }
    }

    //LER XML
    public static String readArchive(String fileXML) throws IOException {
        String linha = "";
        StringBuilder xml = new StringBuilder();
        // Decodes with the platform default charset. readLine drops line terminators and the lines
        // are joined with nothing between them, so a break between two text fragments disappears.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML)));
        try {
            while ((linha = in.readLine()) != null) {
                xml.append(linha);
            }
        } finally {
            in.close();
        }
        return xml.toString();
    }

    public String buildManifestacaoNFe(String xmlManifestoAssinado,
                                       String uf) throws IOException {
        // The endpoint is fixed; only the header's cUF depends on uf, and the environment travels
        // inside the XML itself.
        String http = "https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";

        RecepcaoEventoStub.NfeRecepcaoEventoResult resultManifesto;
        RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
        RecepcaoEventoStub.NfeCabecMsg nfeCabecalho = new RecepcaoEventoStub.NfeCabecMsg();

        //DADOS DO CABEÇALHO DA MENSAGEM
        nfeCabecalho.setCUF(uf);
        // The header declares data version "4.00", independent of the versao attributes written
        // inside the event XML.
        nfeCabecalho.setVersaoDados("4.00");

        RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
        nfeCabecMsgE.setNfeCabecMsg(nfeCabecalho);

        OMElement omeManifestacao;
        try {
            // The XML string is parsed into an Axiom element and attached as the body's extra
            // element. Malformed XML fails here as XMLStreamException or OMException and is
            // rethrown as IOException.
            omeManifestacao = AXIOMUtil.stringToOM(xmlManifestoAssinado);
            dadosMsg.setExtraElement(omeManifestacao);

            RecepcaoEventoStub stub = new RecepcaoEventoStub(http);

            //CHAMADA DO SERVICO
            resultManifesto = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);
        } catch (XMLStreamException | RemoteException | OMException e) {
            e.printStackTrace();
            throw new IOException("Falha no serviço de recepção de evento", e);
        }
        // The reply's extra element is serialized back to an XML string for the caller.
        return resultManifesto.getExtraElement().toString();
    }

    //OBTEM DIGITO VERIFICADOR DA CHAVE (MODULO 11)
    public String getDigitoVerificador(String chave) {
        int tamanho =
            chave.length();

        // The input must include the check-digit position, because the last character is dropped
        // before weighting.
        chave =
                chave.substring(0, chave.length() - 1);//retira o digito verificador p/ acrecentar ao final
        int[] pesoModular = new int[]{4, 3, 2, 9, 8, 7,
            6, 5, 4, 3, 2, 9, 8, 7, 6,
            5, 4, 3, 2, 9, 8, 7, 6, 5,
            4, 3, 2, 9, 8, 7, 6, 5, 4,
            3, 2, 9, 8, 7, 6, 5, 4, 3,
            2};
        // For a 44-character key, the remaining 43 characters line up one-to-one with the 43
        // weights; a longer key indexes past the table and throws ArrayIndexOutOfBoundsException.
        tamanho =
                tamanho - 1;
        int valorUnico = 0, restoDivisao = 0, digito = 0;
        String cDV = "";
        for (int i =
            tamanho - 1; i >= 0; i--) {
            // Each character at position i is multiplied by pesoModular[i].
            // Character.getNumericValue returns -1 for symbols and 10 to 35 for letters, so
            // non-digit input changes the sum without any error.
            valorUnico +=
                    Character.getNumericValue((chave.charAt(i))) *
                    pesoModular[i];
        }
        // Worked case: a sum of 105 gives remainder 6, so 11 - 6 = 5 and the digit is "5".
        restoDivisao =
                valorUnico % 11;

        digito =
                11 - restoDivisao;
        cDV =
                String.valueOf(digito);
        // Remainders 1 and 0 give 10 and 11, which are not single digits and become "0"; a sum of
        // 100, for example, leaves remainder 1 and yields "0".
        if ((cDV.equals("10")) ||
            cDV.equals("11")) {
            cDV =
                    "0";
        }
        return (cDV);
    }//FIM CALCULO DIGITO VERIFICADOR


    //FORMATA TEXTO EM CNPJ
    public static String getCNPJFormated(String cnpj) {
        // Needs at least 12 characters, and everything from position 12 on becomes the suffix:
        // "11222333000144" becomes "11.222.333/0001-44". Shorter input throws
        // StringIndexOutOfBoundsException.
        String cnpjMask = cnpj.substring(0, 2).concat(".");
        cnpjMask =
                cnpjMask.concat(cnpj.substring(2, 5).concat(".")).concat(cnpj.substring(5, 8).concat("/")).concat(cnpj.substring(8, 12).concat("-")).concat(cnpj.substring(12));
        return cnpjMask;
    }

    //Formata CPF
    public static String getCPFFormatado(String cpf) {
        String cpfFormatado = cpf;
        // Needs at least 9 characters: "11122233344" becomes "111.222.333-44", and everything from
        // position 9 on becomes the suffix.
        String mascaraCpf =
            cpfFormatado.substring(0, 3).concat(".");
        cpfFormatado =
                mascaraCpf.concat(cpfFormatado.substring(3, 6).concat(".").
                                  concat(cpfFormatado.substring(6, 9).concat("-")).
                                  concat(cpfFormatado.substring(9)));
        return cpfFormatado;
    }

    //faz a verificação de chave duplicada
    public static boolean
        verificaChaveDuplicada(JTable table, String chave) {
        // Linear scan of column 0 using equals; the first match returns true. A null cell in
        // column 0 throws NullPointerException, and a cell holding a non-String value never
        // matches.
        for (int i =
            0; i < table.getRowCount(); i++) {
            if
                (table.getValueAt(i, 0).equals(chave)) {
                return
                    true;
            }
        }
        return
                false;
    }


}
