package norrano;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.conversion.DataConversion;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.FileStoreProvider;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

public class RmaImportExportSchemaSAXTransformer
{
	private Service m_service;
	private Workspace m_workspace;
	private DataBinder m_binder;
	private String m_schemaID;
	private MutableResultSet m_IESD = new DataResultSet();
	private String m_FileEncoding;
	private FieldInfo[] m_fia;
	private boolean m_isValidateOnly = false;
	private boolean m_isOpen = false;

	/**
	 * Unique names of the definitions currently being written, innermost on top. getMappedValue
	 * searches it to pick a parent-specific mapping, so each push below must be matched by a pop
	 * at the end of the same step.
	 */
	private Stack<String> m_parentUNames = new Stack<String> ();

	public RmaImportExportSchemaSAXTransformer(Service service, Workspace ws,
		String schemaID, boolean isValidateOnly)
		throws DataException
	{
		m_service = service;
		m_workspace = ws;
		m_binder = service.getBinder();
		m_schemaID = schemaID;
		m_isValidateOnly = isValidateOnly;

		// put all the data from the ImportExportSchemaDefs table into
		//   a local copy for processing with
		//   resultsets
		DataBinder db = new DataBinder();
		db.putLocal("dSchemaID", schemaID);
		ResultSet rset = m_workspace.createResultSet("QimportExportSchemaDefs", db);
		m_IESD.copy(rset);

		// set the file encoding
		rset = m_workspace.createResultSet("QiesFileEncoding", db);
		m_FileEncoding = rset.getStringValueByName("dFileEncoding");

		// Position in this array fixes every m_fia index used below: 0 dDefID, 1 dDefTag, 2
		// dDefName, 3 dDefType, 4 dDefParentID, 5 dDefMinOccurs, 6 dDefFolderMappedTo, 7
		// dDefRecordMappedTo, 8 dDefNamespace, 9 dDefRef, 10 dDefMaxOccurs, 11 dDefValue, 12 and
		// 13 the folder and record root flags, 14 dDefUniqueName, 15 dDefAnyParentUniqueName.
		// Inserting or reordering a name shifts them all.
		String fields[] = new String[] { "dDefID", "dDefTag", "dDefName",
										 "dDefType", "dDefParentID", "dDefMinOccurs", "dDefFolderMappedTo",
										 "dDefRecordMappedTo", "dDefNamespace", "dDefRef",
										 "dDefMaxOccurs", "dDefValue", "dDefIsFolderRootNode",
										 "dDefIsRecordRootNode", "dDefUniqueName", "dDefAnyParentUniqueName"};

		m_fia = ResultSetUtils.createInfoList(m_IESD, fields, true);
	}

	// generate the folder import XML from the data in the m_IESD structure
	public void generateFolderXML(FileOutputStream fos, Properties props) throws ServiceException

	{
		try {
			StreamResult  streamResult = new StreamResult(fos);
			SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler th = stf.newTransformerHandler();
			Transformer transformer = th.getTransformer();
			// Output is always UTF-8; m_FileEncoding only appears as a mapped value.
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			th.setResult(streamResult);
			th.startDocument();

			// find all the fields that have a mapping of "Default"
			List[] rows = m_IESD.findRows(m_fia[6].m_index, "Default", 0, 0);
			// Only rows whose folder mapping is "Default" are candidates. Of those, the first
			// flagged as a folder root is written and the rest are ignored.
			if (rows.length == 0) {
				// then log an error - no top level "default" mapping of a folder
				IdcMessage msg = new IdcMessage("csRmaIesTopLevelNotMapped");
				m_service.createServiceException(msg);
			}
			for (List<String> row : rows) {
				String isFolderRootNode = row.get(m_fia[12].m_index);
				if (!StringUtils.convertToBool(isFolderRootNode, false)) {
					continue;
				}
				// this is the root node for the top level folder
				String type = row.get(m_fia[3].m_index);
				String ref = row.get(m_fia[9].m_index);
				// A colon in the type or ref marks a prefixed name, as in "p:Name"; the root must
				// be such a reference.
				if (type.contains(":") || ref.contains(":")) {
				   processElementReference(th, props, row, false);
				}
				else {
				// log an error - the top level node is not a reference to another type
					IdcMessage msg = new IdcMessage("csRmaIesTopLevelNotComplexType");
					m_service.createServiceException(msg);
				}
				break;
			}
			th.endDocument();
		}
		catch (Exception e) {
			IdcMessage msg = new IdcMessage("csRmaIesTopLevelError");
			m_service.createServiceException(e,
				LocaleUtils.encodeMessage(msg));
		}
	}

	// generate the record version of the XML from the m_IESD structure
	public void generateRecordXML(FileOutputStream fos, Properties props) throws ServiceException
	{
		try {
			TransformerHandler th = null;
			// In validate-only mode th stays null and nothing is written. Every use of th below is
			// guarded by m_isValidateOnly, and any new use needs the same guard.
			if (!m_isValidateOnly) {
				StreamResult streamResult = new StreamResult(fos);
				SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
				th = stf.newTransformerHandler();
				Transformer transformer = th.getTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				th.setResult(streamResult);
				th.startDocument();
			}

			// the content item can be mapped to more than one possible type
			//   in the RM software.  If that is the case, then each time
			//   an export record is being generated then a flag will be set
			//	 indicating which type should be generated.  Otherwise a check
			//	 will be made for the Email content type in the RM software

			// find out if an external document set is being used instead of the
			//  default set
			String externalDataSet = props.getProperty("xExternalDataSet");
			// xExternalDataSet takes precedence over xIsEmailRecord. The first comma-separated
			// name that is also a record-mapped set is used, without trimming. With "A,B" and
			// mapped sets B and Default, B is chosen; with no match the set falls back to Default.
			if (externalDataSet != null && externalDataSet.length() > 0) {

				// get the saved queries for the metadata sets
				DataBinder db = new DataBinder();
				db.putLocal("dSchemaID", m_schemaID);
				ResultSet rset = m_workspace.createResultSet(
					"QiesRecordMappedMetadataSets", db);

				DataResultSet drset = new DataResultSet();
				drset.copy(rset);

				ArrayList<String> mappedSets = new ArrayList<String>();
				// check that the data set exists for the record mapping
				drset.first();
				while (drset.isRowPresent())
				{
					mappedSets.add(drset.getStringValueByName("dDefRecordMappedTo"));
					drset.next();
				}
				// split the external data sets - separated by commas
				String[] externalSets = externalDataSet.split(",");
				boolean foundMatch = false;

				// find out if a match is possible in the sets that are exported
				for (String s : externalSets) {
					if (mappedSets.contains(s)) {
						externalDataSet = s;
						foundMatch = true;
						break;
					}
				}
				// if not match then just use the default set
				if (!foundMatch) {
					externalDataSet = "Default";
				}
			}
			else if (StringUtils.convertToBool(props.getProperty("xIsEmailRecord"), false)) {
				externalDataSet = "Email";
			}
			else {
				externalDataSet = "Default";
			}

			List[] rows = m_IESD.findRows(m_fia[7].m_index, externalDataSet, 0, 0);
			if (rows.length == 0) {
				// then log an error - no top level mapping of a record
				IdcMessage msg = new IdcMessage("csRmaIesTopLevelNotMapped");
				m_service.createServiceException(msg);
			}
			// As for folders, only the first record root row for the chosen set is written.
			for (List<String> row : rows) {
				String isRecordRootNode = row.get(m_fia[13].m_index);
				if (!StringUtils.convertToBool(isRecordRootNode, false)) {
					continue;
				}
				// this is the root node for the top level record
				String type = row.get(m_fia[3].m_index);
				String ref = row.get(m_fia[9].m_index);
				if (type.contains(":") || ref.contains(":")) {
				   processElementReference(th, props, row, true);
				}
				else {
				// log an error - the top level node is not a reference to another type
					IdcMessage msg = new IdcMessage("csRmaIesTopLevelNotComplexType");
					m_service.createServiceException(msg);
				}
				break;
			}
			if (!m_isValidateOnly) {
				th.endDocument();
			}
		}
		catch (Exception e) {
			IdcMessage msg = new IdcMessage("csRmaIesTopLevelError");
			m_service.createServiceException(e,
				LocaleUtils.encodeMessage(msg));
		}

	}

	// process an element definition that is actually a reference to another
	//   piece of metadata (element, simpleType or complexType)

	// th - TransformerHandler for the XML being generated
	// props - the metadata for the content being exported
	// element - a ResultSet list of data from the ImportExportSchemaDefs table
	// isRecord - whether the content is a folder or a record
	private void processElementReference(TransformerHandler th, Properties props,
		List<String> element, boolean isRecord) throws ServiceException
	{
		try {
			// get required values from m_IESD structure for the element data
			String id = element.get(m_fia[0].m_index);
			String name = element.get(m_fia[2].m_index);
			String type = element.get(m_fia[3].m_index);
			String ref = element.get(m_fia[9].m_index);
			String uname = element.get(m_fia[14].m_index);
			String namespace = element.get(m_fia[8].m_index);

			m_parentUNames.push(uname);

			// if the element specifies a type we just declare the element
			//   and then process the children of the related complexType element
			if (type.length() > 0) {

				// A typed element takes its attributes and children from the first definition
				// whose dDefName equals the full type string, prefix included.
				List<String> row = m_IESD.findRow(m_fia[2].m_index, type,
					0, 0);

				// copy the metadata used for the attribute values
				Properties tempProps = (Properties) props.clone();
				if (m_isOpen && !m_isValidateOnly) {
					// get the data from the WebViewableData table -
					//   like file size, primary file, etc.
					DataBinder webDB = new DataBinder();
					webDB.putLocal("dID", props.getProperty("dID"));
					ResultSet webRS = null;
					try {
						webRS =  m_workspace.createResultSet("QiesWebviewableData", webDB);
					}
					catch (Exception e) {
					}

					tempProps.setProperty("dDocID", webRS.getStringValueByName("dDocID"));
					tempProps.setProperty("dOriginalName", webRS.getStringValueByName("dOriginalName"));
					tempProps.setProperty("dExtension", webRS.getStringValueByName("dExtension"));
					tempProps.setProperty("dFileSize", webRS.getStringValueByName("dFileSize"));
				}

				AttributesImpl atts = getAttributes(type, null, isRecord, tempProps);
				if (!m_isValidateOnly) {
					th.startElement(namespace, "", name, atts);
				}

				// check for children of the complexType
				processChildren(th, props, row.get(m_fia[0].m_index), isRecord, false);
				if (!m_isValidateOnly) {
					th.endElement("", "", name);
				}
			}
			// otherwise it's a reference
			else if (ref.length() > 0) {
				// we remove the qualifier and just take the referenced name
				ref = ref.substring(ref.indexOf(":") + 1);

				List[] rows = m_IESD.findRows(m_fia[2].m_index, ref, 0, 0);
				for (List<String> row : rows) {

					// has to be 100% match to namespace and name though
					String rowNamespace = row.get(m_fia[8].m_index);
					// Every definition of that name in the same namespace is written, not only the
					// first.
					if (rowNamespace.equals(namespace)) {
						processElementReference(th, props, row, isRecord);
					}
				}
			}
			else {
				// the element is inline so the children are contained
				//   here after

				// get the simpleType or complexType and its children
				List<String> child = m_IESD.findRow(m_fia[4].m_index, id, 0, 0);
				// An inline element's first child is its type. Attributes are read from that
				// child, while processChildren starts from the element itself and reaches the
				// type's children through its complexType branch.
				String childID = child.get(m_fia[0].m_index);

				AttributesImpl atts = getAttributes(null, childID, isRecord, props);
				if (!m_isValidateOnly) {
					th.startElement(namespace, "", name, atts);
				}

				// check for children of the complexType
				processChildren(th, props, id, isRecord, false);
				if (!m_isValidateOnly) {
					th.endElement("", "", name);
				}
			}
			m_parentUNames.pop();
		}
		catch (Exception e){
			IdcMessage msg = new IdcMessage("csRmaIesErrorAddingReference");
			m_service.createServiceException(e,
				LocaleUtils.encodeMessage(msg));
		}
	}


	// get the attributes declared for the given element or
	//   complexType
	private AttributesImpl getAttributes(String complexType,
		String id, boolean isRecord, Properties props) throws DataException, ServiceException
	{
		AttributesImpl atts = new AttributesImpl();
		// get the ID for the type name
		if (complexType != null && complexType.length() > 0) {
			List<String> row = m_IESD.findRow(m_fia[2].m_index, complexType,
				0, 0);
			id = row.get(m_fia[0].m_index);
		}

		// get all the children of the given id
		List[] children =  m_IESD.findRows(m_fia[4].m_index, id,
			m_IESD.getCurrentRow(), 0);

		for (List<String> child : children) {
			// add the attribute to the attributes list
			String tag = child.get(m_fia[1].m_index);
			if (tag.equals("attribute")) {
				addAttribute(atts, child, isRecord, props);
			}
			else if (tag.equals("attributeGroup")) {
				// get the ID of the attributeGroup - then get the declared
				//   attributes
				String ref = child.get(m_fia[9].m_index);
				// The group is found by dDefName using the ref as written, prefix included. Its
				// direct children are added as attributes.
				List<String> attGroup = m_IESD.findRow(m_fia[2].m_index, ref,
					m_IESD.getCurrentRow(), 0);

				String attGroupID = attGroup.get(m_fia[0].m_index);
				List[] attChildren =  m_IESD.findRows(m_fia[4].m_index, attGroupID,
						m_IESD.getCurrentRow(), 0);

				for (List<String> attChild : attChildren) {
					addAttribute(atts, attChild, isRecord, props);
				}
			}
			else if (tag.equals("anyAttribute")) {
				// Pulls in every definition whose dDefAnyParentUniqueName equals this node's
				// unique name.
				String uniqueName = child.get(m_fia[14].m_index);
				List[] anyAtts = m_IESD.findRows(m_fia[15].m_index,
					uniqueName, 0, 0);

				for (List<String> anyAtt : anyAtts) {
					addAttribute(atts, anyAtt, isRecord, props);
				}
			}
		}
		return atts;
	}

	// add a new attribute to the list of attributes
	private void addAttribute(AttributesImpl atts, List<String> att,
		boolean isRecord, Properties props)
		throws DataException, ServiceException
	{
		String name = att.get(m_fia[2].m_index);

		String minOccursStr = att.get(m_fia[5].m_index);
		boolean isRequired = false;
		// An empty minOccurs means optional; a non-numeric value throws NumberFormatException.
		if (minOccursStr.length() > 0 && Integer.parseInt(minOccursStr) > 0) {
			isRequired = true;
		}

			// get the mapped value - might be null
		String value = getMappedValue(att, props, isRecord, isRequired);

		// if the value is not empty then add it, otherwise
		//   if its required then add it with a blank value
		if (value != null && value.length() > 0) {
			atts.addAttribute("", "", name, "CDATA", value);
		}
		else if (isRequired) {
			// A required attribute with no value is still written, with an empty value.
			atts.addAttribute("", "", name, "CDATA", "");
		}
	}

	// process all the children of an element
	private void processChildren(TransformerHandler th, Properties props,
		String parentID, boolean isRecord, boolean isSequence) throws ServiceException
	{
		List[] children = m_IESD.findRows(m_fia[4].m_index, parentID, 0, 0);
		for (List<String> child : children) {

			// store all the required data
			String id = child.get(m_fia[0].m_index);
			String tag = child.get(m_fia[1].m_index);
			String name = child.get(m_fia[2].m_index);
			String type = child.get(m_fia[3].m_index);
			String minOccursStr = child.get(m_fia[5].m_index);
			String ref = child.get(m_fia[9].m_index);
			String maxOccursStr = child.get(m_fia[10].m_index);
			String uname = child.get(m_fia[14].m_index);

			m_parentUNames.push(uname);

			boolean isRequired = false;
			if (minOccursStr.length() > 0 && Integer.parseInt(minOccursStr) > 0) {
				isRequired = true;
			}

			// get all the children of the element
			if (tag.equals("complexType")) {
				processChildren(th, props, id, isRecord, false);
			}
			else if (tag.equals("sequence")) {
				// set a flag indicating that the ordering of the
				//  elements is important
				processChildren(th, props, id, isRecord, true);
			}
			else if (tag.equals("element")) {
				// check if the element is a reference to another element
				//   declaration
				if (type.contains(":") || ref.contains(":")) {
					processElementReference(th, props, child, isRecord);
				}
				// if the element has a type declaration, then that
				//   is a simpleType (or a built-in type)

				// if the element has a value then an element should
				//   be created
				else  if (type.length() > 0) {
					try {
						// look up and find the mapped value
						String rawValue = getMappedValue(child, props, isRecord, isRequired);
						// A null value is logged, but processing continues.
						if (rawValue == null) {
							IdcMessage msg = new IdcMessage("csRmaIesUnableToGetMappedValue", id);
							Report.error("rma", null, msg);
						}

						// if the value is not null or the value is
						//   required - then add the element

						if ((rawValue != null && rawValue.length() > 0) || isRequired) {
							// split value list in case its got multiple
							//   values

							String[] values = new String[0];
							// A required field with a null value leaves values empty, so no
							// element is written. An empty string splits to one empty value and
							// writes one empty element.
							if (rawValue != null) {
								// Comma is the value separator, so "a,b,c" becomes three elements
								// and fails a maxOccurs of 2.
								values = rawValue.split(",");
							}

							// compare the values count with the maxOccurs
							if (maxOccursStr.length() > 0) {
								int maxOccurs = Integer.parseInt(maxOccursStr);
								if (values.length > maxOccurs) {
									IdcMessage msg = new IdcMessage("csRmaIesMoreValuesThanAllowed", values.length, maxOccurs);
									m_service.createServiceException(msg);
								}
							}

							// check here if its the primary or alternate file
							if (rawValue != null && !m_isValidateOnly &&
								(rawValue.equals("primaryFile") || rawValue.equals("alternateFile"))) {
								try {
									FileStoreProvider fs = m_service.m_fileStore;

									Map map = new HashMap();
									MapParameters params = new MapParameters(map);
									String rendition = null;
									if (rawValue.equals("primaryFile")) {
										rendition = "primaryFile";
									}
									else if (rawValue.equals("alternateFile")) {
										// The alternate file is requested as the webViewableFile
										// rendition.
										rendition = "webViewableFile";
									}
									// Wrapping props in PropParameters lets the descriptor use the
									// content's own metadata, with RenditionId choosing which
									// file.
									map.put("RenditionId", rendition);
									PropParameters pp = new PropParameters(props, params);
									IdcFileDescriptor file = fs.createDescriptor(pp, null, m_service);
									Map storageData = fs.getStorageData(file, null, null);
									// fileSize comes back as a string and must be numeric, since
									// it bounds the read loop below.
									String fileSize = (String) storageData.get("fileSize");
									InputStream in = fs.getInputStream(file, null);
									if (!m_isValidateOnly) {
										AttributesImpl atts = new AttributesImpl();
										th.startElement("", "", name, atts);
									}
									// write the file content uuencoded in chunks
									int numToRead = 3072;
									byte[] buf = new byte[numToRead];
									int numRead = 0;
									// The loop is driven by the stored fileSize, and ends early
									// at end of stream. Each chunk is read whole; 3072 is a
									// multiple of 3, so every full chunk uuencodes whole 3-byte
									// groups; a 7000-byte file is read as 3072, 3072 and 856 bytes.
									for (int bytesLeft = Integer.parseInt(fileSize); bytesLeft > 0; bytesLeft -= numRead) {
										if (bytesLeft < numToRead) {
											numToRead = bytesLeft;
										}
										numRead = in.readNBytes(buf, 0, numToRead);
										if (numRead == 0) {
											break;
										}

										String encStr = DataConversion.uuencode(
											buf, 0, numRead);

										if (!m_isValidateOnly) {
											th.characters(encStr.toCharArray(), 0, encStr.length());
										}
									}
									if (!m_isValidateOnly) {
										th.endElement("", "", name);
									}
									in.close();
								}
								catch (Exception e) {
									IdcMessage msg = new IdcMessage("csRmaIesTroubleReadingFile");
									m_service.createServiceException(e,
										LocaleUtils.encodeMessage(msg));
								}
							}
							else if (rawValue != null && rawValue.indexOf("##RCL##") >= 0) {

								int len = values.length;
								int last = len -1 ;

								// getMappedValue appended "##RCL##" plus the related id to the
								// whole list, so after the comma split only the last value carries
								// it. A last value of "b:T:7:0:y##RCL##R" is cut to "b:T:7:0:y",
								// and split("##")[2] gives "R".
								String str = values[last];
								values[last] = str.substring(0,str.indexOf("##RCL##"));
								String relatedType = str.split("##")[2];
								// for each value, split the value and check for
								// the related type

								for (String s : values) {
									// split the string - just get the uid and dID
									s = s.trim();
									// Each value needs at least four colon-separated parts, and
									// five when parts[3] is "0". Only values whose second part
									// equals the related type are written.
									String[] parts = s.split(":");
									if (parts[1].equals(relatedType)) {

										// When parts[2] is "0" the element text is parts[3];
										// otherwise, when parts[3] is "0", it is parts[4]. A value
										// with neither part "0" produces no element.
										if (parts[2].equals("0") || parts[3].equals("0")) {
											if (!m_isValidateOnly) {
												AttributesImpl atts = new AttributesImpl();
												th.startElement("", "", name, atts);

												if (parts[2].equals("0")) {
													th.characters(parts[3].toCharArray(), 0, parts[3].length());
												}
												else if (parts[3].equals("0")) {
													th.characters(parts[4].toCharArray(), 0, parts[4].length());
												}
												th.endElement("", "", name);
											}
										}
									}
								}

							}
							else { // otherwise its just content metadata field
								for (String s : values) {
									// add the  mapped value
									s = s.trim();
									if (!m_isValidateOnly) {
										AttributesImpl atts = new AttributesImpl();
										th.startElement("", "", name, atts);
										th.characters(s.toCharArray(), 0, s.length());
										th.endElement("", "", name);
									}
								}
							}
						}
					}
					catch (Exception e) {
						IdcMessage msg = new IdcMessage("csRmaIesErrorAddingBasic");
						m_service.createServiceException(e,
							LocaleUtils.encodeMessage(msg));
					}
				}
				else {
					// get the inline simpleType or complexType and process
					//   its children
					List<String> inlineChild = m_IESD.findRow(m_fia[4].m_index, id, 0, 0);
					String inlineID = inlineChild.get(m_fia[0].m_index);
					String inlineType = inlineChild.get(m_fia[1].m_index);

					try {
						if (inlineType.equals("complexType")) {
							if (!m_isValidateOnly) {
								AttributesImpl atts = new AttributesImpl();

								th.startElement("", "", name, atts);
							}
							processChildren(th, props, id, isRecord, false);
							if (!m_isValidateOnly) {
								th.endElement("", "", name);
							}
						}
						else if (inlineType.equals("simpleType")) {
							// get the mapped value and validate this value
							//   against the restrictions on the simpleType
							String value = getMappedValue(child, props, isRecord, isRequired);

							List[] restrictions = getRestrictions(inlineID);
							if (restrictions != null && value != null && value.length() > 0) {
								boolean isValid = true;
								String resTag = null;
								String resValue = null;
								for (List<String> restriction : restrictions) {
									// check each of the restrictions
									//   if one fails then all fail

									resTag = restriction.get(m_fia[1].m_index);
									resValue = restriction.get(m_fia[11].m_index);

									// An enumeration row resets the result, and a match ends the
									// loop with success. Any other facet that fails ends the loop
									// with failure. Rows after the one that ends the loop are not
									// checked.
									if (resTag.equals("enumeration")) {
										// set to false, then check each enumeration
										isValid = false;
										if (checkRestriction(resTag, resValue, value)) {
											isValid = true;
											break;
										}
									}
									else {
										if (!checkRestriction(resTag, resValue, value)) {
											isValid = false; // fail on the first invalid
											break;
										}
									}
								}
								// A failed restriction is only logged; the value is still written
								// below.
								if (!isValid) {
									IdcMessage msg = new IdcMessage("csRmaIesValueFailedRestriction", uname);
									Report.error("rma", null, msg);
								}
							}

							// A required simple element with no value is written empty.
							if ((value != null && value.length() > 0)
								|| isRequired) {

								if (!m_isValidateOnly) {
									AttributesImpl atts = new AttributesImpl();
									th.startElement("", "", name, atts);

									if (value != null && value.length() > 0) {
										th.characters(value.toCharArray(), 0, value.length());
									}
									th.endElement("", "", name);
								}
							}

						}
					}
					catch (Exception e) {
						IdcMessage msg = new IdcMessage("csRmaIesErrorAddingInline");
						m_service.createServiceException(e,
							LocaleUtils.encodeMessage(msg));
					}
				}
				m_isOpen = false;
			}
			m_parentUNames.pop();
		}
	}


	// assumes the the element derived from a simpleType or is a built-in type
	private String getMappedValue(List<String> row, Properties props,
		boolean isRecord, boolean isRequired) throws DataException, ServiceException
	{
		String mappedTo = null;

		// getting the mapped field
		if (isRecord) {
			mappedTo = row.get(m_fia[7].m_index);
		}
		else {
			mappedTo = row.get(m_fia[6].m_index);
		}

		// if it's blank or set to "-1" then the field is not mapped
		if (mappedTo.length() ==0 || mappedTo.equals("-1")) {
			if (isRequired) {
				IdcMessage msg = new IdcMessage("csRmaIesRequiredFieldNotMapped", row.get(m_fia[14].m_index));
				Report.error("rma", null, msg);
				return "";
			}
			else {
				return "";
			}
		}
		else if (mappedTo.contains(",")) {
			// check that the parent node is matches

			String[] maps = mappedTo.split("##");
			// A multi-mapping has the form "parent,field##parent,field". With "A,x##B,y" and B on
			// the parent stack, mappedTo becomes y. Every segment needs a comma, or substring
			// throws. If no parent matches, the whole string stays as the property name.
			for (String map : maps) {
				// check that if the the parent uid is on the list of
				// parents
				int commaIndex = map.indexOf(",");
				String parent =  map.substring(0, commaIndex);
				String field = map.substring(commaIndex + 1);

				// The first segment whose parent is anywhere on the stack wins, not only the
				// immediate parent.
				if (m_parentUNames.contains(parent)) {
					mappedTo = field;
					break;
				}
			}
		}
		// These names are returned verbatim so processChildren streams the file content instead of
		// writing the name.
		if (mappedTo.equals("primaryFile") || mappedTo.equals("alternateFile")) {
			return mappedTo;
		}

		if (mappedTo.equals("dFileEncoding")) {
			return m_FileEncoding;
		}

		// check if its an environment variable
		if (mappedTo.startsWith("env:")) {
			// "env:Name" returns the environment value for Name, which can be null.
			String envVar = mappedTo.substring(4);
			return SharedObjects.getEnvironmentValue(envVar);
		}

		// lookup the mapped value in the props property
		String value = props.getProperty(mappedTo);

		// if the type is a date or time type then do the conversion
		// get the type from the row
		String type = row.get(m_fia[3].m_index);

		if (type != null &&
			(type.equals("dateTime") || type.equals("date") ||
			  type.equals("time"))) {
			// format to xmlGregorianCalendar
			try {
				DatatypeFactory dataFactory =
				 DatatypeFactory.newInstance();
				// Date(String) parses the property text. Any failure, including a null value, is
				// swallowed and the value is kept unconverted.
				Date date = new Date(value);

				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(date);

				XMLGregorianCalendar xmlCal = dataFactory.newXMLGregorianCalendar(cal);

				// A date keeps only year, month, day and zone; a time keeps only the clock fields
				// and zone. toXMLFormat then prints just those parts.
				if (type.equals("date")) {
					xmlCal.setHour(DatatypeConstants.FIELD_UNDEFINED);
					xmlCal.setMinute(DatatypeConstants.FIELD_UNDEFINED);
					xmlCal.setSecond(DatatypeConstants.FIELD_UNDEFINED);
				}
				else if (type.equals("time")) {
					xmlCal.setYear(DatatypeConstants.FIELD_UNDEFINED);
					xmlCal.setMonth(DatatypeConstants.FIELD_UNDEFINED);
					xmlCal.setDay(DatatypeConstants.FIELD_UNDEFINED);
				}

				value = xmlCal.toXMLFormat();
			}
			catch (Exception e) {
			}
		}

		// This runs after the date handling and replaces the value with the raw
		// xRelatedContentList property. An empty or missing list gets no ##RCL## marker, so
		// processChildren treats it as plain values.
		if (mappedTo.startsWith("xRelatedContentList:")) {
			// the relatedID is after the colon
			String relatedID = mappedTo.substring(mappedTo.indexOf(":") + 1);

			// just append a ##RCL## token
			value = props.getProperty("xRelatedContentList");
			if (value != null && value.length() > 0) {
				value = value + "##RCL##" + relatedID;
			}

		}


		return value;
	}

	// get any restrictions from the ImportExportSchemaDefs structure
	private  List[] getRestrictions(String id)
	{
		// get the first child of the given id
		List<String> child = m_IESD.findRow(m_fia[4].m_index, id, 0, 0);

		// get the tag of the child and if it's not a restriction then return null
		String tag = child.get(m_fia[1].m_index);

		// Only the first child of the simpleType is examined; anything but a restriction means no
		// checks.
		if (!tag.equals("restriction")) {
			return null;
		}
		// otherwise we have restrictions so get all the child restrictions
		String childID = child.get(m_fia[0].m_index);
		return m_IESD.findRows(m_fia[4].m_index, childID, 0, 0);
	}

	private boolean checkRestriction(String restType, String restValue, String subject)
	{
		boolean result = false;

		// each is a string comparison check
		if (restType.equals("enumeration")) {
			if (subject.equals(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("fractionDigits")) {
			// get the decimal symbol and split the value
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			char decSeparator = dfs.getDecimalSeparator();

			// Uses the default locale's decimal separator and requires an exact count. With 2,
			// "1.50" passes and "1.5" fails; a value without a separator passes only when the
			// limit is 0.
			int sepIndex = subject.indexOf(decSeparator);
			int restValInt = Integer.parseInt(restValue);
			if (sepIndex == -1 && restValInt == 0) {
				// we don't have to worry if the restValInt is 0 and there's no decimal
				result = true;
			}
			else if (sepIndex != - 1) {
				String fraction = subject.substring(sepIndex + 1);
				// then check the string length against the input value
				if (fraction.length() == restValInt) {
					 result = true;
				}
			}
		}
		else if (restType.equals("length") || restType.equals("totalDigits")) {
			// Both facets compare the whole string length, so "-1.5" counts as 4.
			if (subject.length() == Integer.parseInt(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("minLength")) {
			if (subject.length() >= Integer.parseInt(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("maxLength")) {
			if (subject.length() <= Integer.parseInt(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("minExclusive")) {
			if (Double.parseDouble(subject) > Double.parseDouble(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("minInclusive")) {
			if (Double.parseDouble(subject) >= Double.parseDouble(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("maxExclusive")) {
			if (Double.parseDouble(subject) < Double.parseDouble(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("maxInclusive")) {
			if (Double.parseDouble(subject) <= Double.parseDouble(restValue)) {
				result = true;
			}
		}
		else if (restType.equals("pattern")) {
			// String.matches needs the whole value to match the pattern.
			result = subject.matches(restValue);
		}

		return result;
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=7.3.5.185,relengDate=2013-07-11 17:07:21Z,releaseRevision=$Rev: 95423 $";
	}
}
