/*
 * Shows each scale data file name as a list row with a checkbox, and derives a scale ID and a
 * formatted transfer time from the name. Checkbox clicks, item clicks and the select-all call all
 * write one boolean array indexed by position. getView reads that array back, so reused rows show
 * the current choice. GetSelectedPosition and GetFileNameAt then let the caller turn checked rows
 * into file names.
 */
package net.pritemex.phoenixthreeledscale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Class to load and manage data of scale data list file viewer
public class DataFileItemListAdapter extends ArrayAdapter<String> {
	public String GetFileNameAt(int position) {
		// TODO do we need to check validity of position ?
		return FileNamesM.get(position);
	}

	// Constructor
	public DataFileItemListAdapter(Context listActivityContext, List<String> rawFileNamesList) {
		super(listActivityContext, R.layout.data_file_list_item, rawFileNamesList);
		ActivityContextM	= listActivityContext;
		FileNamesM			= rawFileNamesList;
		// Holds one flag per file, all false at first; its length is fixed here, so a position
		// indexes both this array and FileNamesM.
		SelectionsM			= new boolean [rawFileNamesList.size()];
	}

	// Overwrite existing method so that we can get our own view of layout 
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// Reuse existing view if possible to save resources
		LinearLayout	DataFileItemView	= (LinearLayout) rowView;
		if (DataFileItemView	== null) {
			LayoutInflater inflater = (LayoutInflater)	ActivityContextM.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			DataFileItemView				= (LinearLayout)inflater.inflate(R.layout.data_file_list_item, parent, false);
		}

		// Initialize the checkbox's status
		final CheckBox cbFileSelect = DataFileItemView.findViewById(R.id.cbFileSelect);
		// Row views are reused for other positions, so the position and the array are stored on
		// the checkbox on every bind, and the listener reads them back instead of capturing them.
		cbFileSelect.setTag(R.id.tag_id_position, position);
		cbFileSelect.setTag(R.id.tag_id_adapter,  SelectionsM);
		cbFileSelect.setChecked(SelectionsM[position]);
		cbFileSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cbFileSelect = (CheckBox) v;
				boolean[] cbFileSelections = (boolean[]) v.getTag(R.id.tag_id_adapter);
				cbFileSelections[(Integer) v.getTag(R.id.tag_id_position)] = cbFileSelect.isChecked();
			}
		});

		// Initialize the individual list item data from the raw file names 
		String					rawDataFileName;
		TextView				ItemView;

		rawDataFileName			= FileNamesM.get(position);
		ItemView				= DataFileItemView.findViewById(R.id.DataFileName);  
		ItemView.setText(rawDataFileName);
		
		ItemView				= DataFileItemView.findViewById(R.id.ScaleSPN);
		String idString="";
		ItemView.setText(idString);
		// Only the text before the first dot is parsed for the ID and the date.
		String RawFileNameWithoutExtn = rawDataFileName.substring(0, rawDataFileName.indexOf("."));
		// Stems of 21 or more characters carry an ID after the last space; shorter stems leave the
		// ID field blank.
		if(RawFileNameWithoutExtn.length()>=21)
		{
			 idString=RawFileNameWithoutExtn.substring(RawFileNameWithoutExtn.lastIndexOf(" ")+1);
			 ItemView.setText(idString);
		}
		
		if (RawFileNameWithoutExtn.length()<17)
		{
			TextView tvTransferDate= DataFileItemView.findViewById(R.id.TransferDate);
			tvTransferDate.setText("");
			
		} else
		{
			TextView tvTransferDate= DataFileItemView.findViewById(R.id.TransferDate);
			// Fixed character positions map a stem shaped like yy?MM?dd?HH?mm?ss, with any
			// separators, to MM/dd/20yy HH:mm:ss, so the two-digit year is read as 20yy.
			String dateString = RawFileNameWithoutExtn.substring(3, 5)+"/"+RawFileNameWithoutExtn.substring(6, 8)+"/20"+RawFileNameWithoutExtn.substring(0, 2)+" "+RawFileNameWithoutExtn.substring(9, 11)+":"+RawFileNameWithoutExtn.substring(12,14)+":"+RawFileNameWithoutExtn.substring(15,17);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy h:mm aa");
			Date date = new Date();
			String displayDate = "";
			// If parsing fails, displayDate stays empty and the row shows no date.
			try {
				  date = dateFormat.parse(dateString);
				  displayDate = displayDateFormat.format(date);
			} catch (ParseException e) {
			}
			
			tvTransferDate.setText(displayDate);
		}
		return DataFileItemView;
	}

	/**
	 * Toggles the stored flag and copies it onto the given row's checkbox, so an item click
	 * changes the same state as clicking the box.
	 */
	public void HandleItemClick(int position, View DataFileItemView) {
		SelectionsM[position] = !SelectionsM[position];
		CheckBox cbFileSelect	= DataFileItemView.findViewById(R.id.cbFileSelect);
		cbFileSelect.setChecked(SelectionsM[position]);

	}
	
	public ArrayList<Integer> GetSelectedPosition()
	{
		ArrayList<Integer> selectedPosition = new ArrayList<Integer>();
		// Scans the flags in order, so indices come back ascending; the list is empty when nothing
		// is checked.
		for (int i = 0; i < SelectionsM.length; i++) {
			if(SelectionsM[i] == true)
			{
				selectedPosition.add(i);
			}
		}
		return selectedPosition;
	}
	
	public void SetSelectionForAllFiles(ListView parent, boolean SelectionStatus)
	{
		for(int i=0; i <SelectionsM.length; i++){
			SelectionsM[i]=SelectionStatus;

			// getChildAt returns null for rows that are not currently built; those rows pick up
			// the new flag when getView binds them.
			LinearLayout currView =(LinearLayout) parent.getChildAt(i);
			if (null != currView) {
				CheckBox cb = currView.findViewById(R.id.cbFileSelect);
				cb.setChecked(SelectionStatus);
			}

		}
	}

   // Data variables
	private final 	Context 		ActivityContextM;
	private final 	List <String>	FileNamesM;
	private 		boolean [] 		SelectionsM 		= null;
}
