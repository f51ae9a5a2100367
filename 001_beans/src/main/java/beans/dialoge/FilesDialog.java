/*
 * Manages the files attached to a question's text and keeps the [IMGn] tags in that text in line
 * with each file's position in the files list. An upload sends the bytes to the image service and
 * builds a file entry from the stored name the service returns. That entry is then either
 * appended, or put in place of the selected file, where it inherits the old file's size and tag
 * settings. Deleting a file removes its tag and shifts the numbers of the tags after it. Each
 * change points the preview bean at the selected file or clears it, then passes the question to
 * EditQuestionBean.setQ.
 */
package beans.dialoge;

import at.letto.data.dto.question.ImageDTO;
import at.letto.data.dto.question.MoodleFileDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.globalinterfaces.ImageService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.enums.Breite;

import beans.EditQuestionBean;
import beans.preview.BildAngaben;
import beans.preview.PreviewBean;
import beans.tools.Tools;

import components.Msg;

import conf.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.model.file.UploadedFile;

@Data
@Named("files")
@ViewScoped
public class FilesDialog implements Serializable {
	
	private static final long serialVersionUID = -1L;

	@Inject
	private Config config;
    @Inject
    EditQuestionBean editQuestion;
    @Inject
    PreviewBean preview;

    /**
     * The question being edited, set by load and read by the delete, replace and upload actions.
     */
    private QuestionDTO question;
    private String text;
    /**
     * File that changeFile replaces; load, deleteFile and uploadFile keep it up to date.
     */
    private MoodleFileDTO selectedFile;
    private String img = "";
		
	@PostConstruct
	public void init() {}
	
	public void load(QuestionDTO q) {
		setQuestion(q);
		img = "";
		selectedFile = null;
        // Only the first file is checked; if it has no image extension, nothing is selected and
        // img stays empty.
        if (q.getQuestionText().getFiles().size()>0 && checkImg(q.getQuestionText().getFiles().get(0))) {
            // The preview image is requested at 100 percent width.
            img = preview.getImageWeb(q.getQuestionText().getFiles().get(0), new BildAngaben(100.0, Breite.Prozent), true);
            selectedFile = q.getQuestionText().getFiles().get(0);
        }
    }

    public void onRowSelect(SelectEvent event) {
        MoodleFileDTO f = (MoodleFileDTO) event.getObject();
        // A row opens in the preview only when the file has an image record and one of the listed
        // extensions.
        if (f.getImage() != null && Cmd.checkFileTyp(new File(f.getFilename()), new String[] {"jpeg","jpg","pdf","png","svg","gif","bmp"})) {
            preview.selImage(f);
        }
    }

    public void deleteFile(MoodleFileDTO f) {
		f.getParent();
		List<MoodleFileDTO> files = f.getParent().getFiles();
        // The file's position in the list is the number in its [IMGn] tag.
        int x = files.indexOf(f);
        // The brackets are escaped because replaceAll reads its first argument as a regular
        // expression.
        String imgStr = "\\[IMG"+x+"\\]";
		text = question.getQuestionText().getText();
        text = text.replaceAll(imgStr,"");
        // renumber the image tags of all following files
        for (int i=x+1; i<files.size(); i++) {
            // The numbers must go upward: with files 0 to 3 and file 1 deleted, [IMG2] becomes
            // [IMG1] and then [IMG3] becomes [IMG2]. Going downward would rename the new [IMG2] a
            // second time.
            text = text.replaceAll("\\[IMG"+i+"\\]", "[IMG"+(i-1)+"]");
        }
		f.getParent().getFiles().remove(f);
		question.getQuestionText().setText(text);
        int anz = question.getQuestionText().getFiles().size();
        // The selection moves to the file that now holds the deleted position, or to the new last
        // file. With three files, deleting index 2 leaves two files, so x drops to 1; an empty
        // list gives -1, which clears the preview.
        if (x >= anz) x = anz-1;
		if (x>=0) {
			selectedFile = question.getQuestionText().getFiles().get(x);
			preview.selImage(selectedFile);
        } else {
			selectedFile = null;
			preview.clearPreview();
        }
        // Runs the client-side script function delImageTag in the browser.
        PrimeFaces.current().executeScript("delImageTag();");
		editQuestion.setQ(question);
    }

    private MoodleFileDTO loadFromUploadEvent(InputStream input, long size, String fileName) {
        try {
            // The buffer size comes from the reported upload size cast to int; readNBytes stops
            // early if the stream ends first.
            byte[] fileContent = new byte[(int)size];
            input.readNBytes(fileContent, 0, fileContent.length);
            String ext = "";
            // The group captures the text after the last dot, so "Photo.JPG" gives "jpg"; a name
            // without a dot keeps ext empty.
            Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
            if (m.find()) {
                ext = m.toMatchResult().group(1).toLowerCase();
            }
            MoodleFileDTO f = new MoodleFileDTO(null);
            ImageService imgService = config.getMicroServiceConfiguration().getImageService();
            // The image service chooses the stored name; its base name becomes the md5 and its
            // extension the stored extension, while the upload name is kept only as filename.
            String name = imgService.saveByteArrayImage(fileContent, ext);
            f.setMd5(FilenameUtils.getBaseName(name));
            f.setExtension(FilenameUtils.getExtension(name));
            ImageDTO img = new ImageDTO();
            img.setExtension(f.getExtension());
            img.setMd5(f.getMd5());
            f.setImage(img);
            f.setFilename(fileName);
            return f;
        } catch (IOException e) {
            System.out.println(Datum.formatSimple(new Date())+" - FEHLER: Z.175");
            e.printStackTrace();
            // A null return marks a failed read; both upload handlers check for it and show an
            // error.
            return null;
        }
    }

	public void changeFile(FileUploadEvent event) {
        MoodleFileDTO f;
        UploadedFile file = event.getFile();
        try (InputStream input = file.getInputStream()) {
            f = loadFromUploadEvent(input, file.getSize(), file.getFileName());
            if (f==null) {
                System.out.println(Datum.formatSimple(new Date())+" - Fehler beim Hochladen der Datei");
                Msg.err("Fehler beim Hochladen der Datei!","");
                return;
            }
        } catch (IOException e1) {
            System.out.println(Datum.formatSimple(new Date())+" - Fehler beim Hochladen der Datei");
            e1.printStackTrace();
            Msg.err("Fehler beim Hochladen der Datei!","");
            return;
        }
        MoodleTextDTO moodleText = question.getQuestionText();
        // The position is -1 when no file is selected or the selected file is no longer in the
        // list; the replacement is then dropped before anything changes.
        int pos = moodleText.getFiles().indexOf(selectedFile);
        if (pos < 0) {
            Msg.err("Datei wurde nicht gefunden","Abbruch");
            return;
        }
        // the new file takes over the position and tag settings of the replaced one
        MoodleFileDTO old = moodleText.getFiles().remove(pos);
        f.setBreite(old.getBreite());
        f.setTagAlt(old.getTagAlt());
        f.setTagHeight(old.getTagHeight());
        f.setTagStyle(old.getTagStyle());
        f.setTagTitle(old.getTagTitle());
        f.setTagWidth(old.getTagWidth());
        // Putting the new file back at the same position keeps the existing [IMGn] tag in the text
        // pointing at it.
        moodleText.getFiles().add(pos,f);
        // The parent link is what deleteFile later uses to reach the files list.
        f.setParent(moodleText);
        preview.selImage(f);
		editQuestion.setQ(question);
	}
	
	public void uploadFile(FileUploadEvent event) {
        MoodleFileDTO f;
        UploadedFile file = event.getFile();
        try (InputStream input = file.getInputStream()) {
            f = loadFromUploadEvent(input, file.getSize(), file.getFileName());
            if (f == null) {
                Msg.err("Fehler beim Hochladen der Datei!","");
                return;
            }
        } catch (IOException e1) {
            Msg.err("Fehler beim Hochladen der Datei!", "");
            return;
        }
        MoodleTextDTO moodleText = question.getQuestionText();
        f.setParent(moodleText);
		moodleText.getFiles().add(f);
        selectedFile = f;
		Vector<String> fileTypes = new Vector<>(Arrays.asList("jpeg","jpg","pdf","png","svg","gif","bmp"));
        // The extension is compared in lower case, as it is stored.
        String ext = FilenameUtils.getExtension(f.getFilename()).toLowerCase();
        if (fileTypes.contains(ext)) {
			preview.selImage(selectedFile);
			Msg.info("Info", "Image hinzugefügt");
        } else {
			// A non-image file is still added to the list, but the preview is cleared.
			img = "";
			preview.clearPreview();
			Msg.info("Info", "Datei zu Letto-Files hinzugefügt");
        }
    	editQuestion.setQ(question);
    }
	
	public static boolean checkImg(MoodleFileDTO f) {
    	// Decides by file name extension only, in lower case as in uploadFile.
    	String ext = FilenameUtils.getExtension(f.getFilename()).toLowerCase();
        Vector<String> fileTypes = new Vector<>(Arrays.asList("jpeg","jpg","pdf","png","svg","gif","bmp"));
        return fileTypes.contains(ext);
    }
	
	 public void loadFile(MoodleFileDTO f) {
	        ImageService imgService = config.getMicroServiceConfiguration().getImageService();
	        // The file is fetched by the md5 and extension of its image; the original file name is used
	        // only as the download name.
	        String imgString = imgService.loadImageBase64(f.getImage().getMd5()+"."+f.getImage().getExtension());
	        // The service returns the file as Base64 text, which is decoded to bytes before the
	        // download is sent.
	        byte[] b = Base64.getDecoder().decode(imgString);
	        Tools.download(b, f.getImage().getExtension(), f.getFilename());
	 }

}
