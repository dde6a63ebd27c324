/*
 * Opens the user's default browser through Selenium on the NF-e or CT-e consultation page and
 * types the stored access key into the key field. The browser is chosen from the registry ProgId
 * of the default http handler, and the matching driver executable is looked up by getPath. After
 * the key is typed, the driver process is killed with taskkill and the browser window is left
 * open. The key is a static field set by the constructor, so an instance must be created before
 * the static consultaNfeWeb runs, and the most recently constructed key is the one used.
 */
package bussiness;

import interfaceGrafica.WinRegistry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public class WebDriverNFe {

    /**
     * Shared by all instances; each construction overwrites it.
     */
    private static String key;

    public WebDriverNFe(String key){
        WebDriverNFe.key = key;
    }

    public static void consultaNfeWeb(boolean isCTe) throws InterruptedException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		
		// Log4j gets a console appender only when the root logger has none, so repeated calls do
		// not stack appenders.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
		String sKey = "Software\\Microsoft\\Windows\\Shell\\Associations\\UrlAssociations\\http\\UserChoice";
		String sValueName = "ProgId";
		String sPath = "";
		try {
			// 0x80000001 = HKEY_CURRENT_USER
			sPath = WinRegistry.readString (0x80000001, sKey,sValueName);
		} catch (IllegalArgumentException | IllegalAccessException |
				InvocationTargetException e1) {
			// After this dialog sPath stays "", so the browser choice below falls through to the
			// InternetExplorerDriver branch.
			JOptionPane.showMessageDialog(null, e1.getMessage(),"Falha ao buscar Navegador padrão", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		}
		
		WebDriver driver = null;
		// These capabilities are passed only to the InternetExplorerDriver in the last branch.
		DesiredCapabilities capabilities = DesiredCapabilities.internetExplorer();
		capabilities.setCapability(InternetExplorerDriver.NATIVE_EVENTS, false);
		capabilities.setCapability("ignoreProtectedModeSettings",true);
		capabilities.setCapability(InternetExplorerDriver.IGNORE_ZOOM_SETTING,true);
		capabilities.setCapability("allow-blocked-content",true);
		capabilities.setCapability("allowBlockedContent",true);

		sKey = "SOFTWARE\\Classes\\ChromeHTML\\Application";
		sValueName = "ApplicationIcon";
		// 0x80000002 = HKEY_LOCAL_MACHINE; o valor traz o executavel do Chrome seguido do indice do icone
		String chromePath = WinRegistry.readString (0x80000002, sKey,sValueName);
		ChromeOptions chromeOp = new ChromeOptions();
		// The Chrome registry read and this split run before the browser is chosen, whichever
		// branch is taken later.
		chromeOp.setBinary(chromePath.split(",")[0]);
		try{
			// "ChromeHTML" must match exactly, while the other ProgIds are matched by substring;
			// anything unmatched, including an empty sPath, reaches the last branch.
			if(sPath.equals("ChromeHTML")) {
				// If getPath returned null, setProperty throws NullPointerException, which the
				// catch below turns into a dialog and an early return.
				System.setProperty("webdriver.chrome.driver", getPath("chromedriver.exe"));
				driver = new ChromeDriver(chromeOp);
			}else if(sPath.contains("Firefox")){
				System.setProperty("webdriver.gecko.driver", getPath("geckodriver.exe"));
				driver = new FirefoxDriver();
			}else if(sPath.contains("AppXq")){
				System.setProperty("webdriver.edge.driver", getPath("MicrosoftWebDriver.exe"));
				driver = new EdgeDriver();
			}else {
				System.setProperty("webdriver.ie.driver", getPath("IEDriverServer.exe"));
				driver = new InternetExplorerDriver(capabilities);
			}		
		}catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Inconsistência", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(isCTe)
			driver.get("http://www.cte.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=completa&tipoConteudo=mCK/KoCqru0=");
		else
			driver.get("https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=completa&tipoConteudo=d09fwabTnLk=");
		
		// If the page lacks this field, findElement throws and the exception leaves the method, so
		// the taskkill step below does not run.
		WebElement chave = driver.findElement(By.name("ctl00$ContentPlaceHolder1$txtChaveAcessoResumo"));
		chave.sendKeys(key);
		
		// driver.quit is never called. taskkill /F /IM force-ends every process with that image
		// name, and the browser window stays open for the user.
		try{
			if(sPath.equals("ChromeHTML")) {
				Runtime.getRuntime().exec("taskkill /F /IM chromedriver.exe");
			}else if(sPath.contains("Firefox")){
				Runtime.getRuntime().exec("taskkill /F /IM geckodriver.exe");
			}else if(sPath.contains("AppXq")){
				Runtime.getRuntime().exec("taskkill /F /IM MicrosoftWebDriver.exe");
			}else {
				Runtime.getRuntime().exec("taskkill /F /IM IEDriverServer.exe");
			}		
		}catch(IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Falha ao fechar driver", JOptionPane.ERROR_MESSAGE);
		}	
    }
	
	/**
	 * Resolves the driver name against the canonical working directory and returns null if that
	 * path cannot be resolved.
	 */
	private static String getPath(String driver) {
		try {
			// The driver executables are looked up in the current working directory, not next to
			// the jar.
			return new StringBuilder(new File(".").getCanonicalPath()).append(File.separatorChar).append(driver).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
